package com.veldetra.animewallpapers.services

import android.app.IntentService
import android.content.Intent
import com.veldetra.animewallpapers.data.mLog

class NotificationsIntentService : IntentService(NOTIFICATION_SERVICE_NAME) {

    /**
     * Runs on the IntentService worker thread. The loop has no exit, so this call only ends if
     * Thread.sleep throws.
     */
    override fun onHandleIntent(intent: Intent?) {
        mLog("Service started !")
        // Logs a tick every three seconds until the worker thread is stopped
        while (true) {
            Thread.sleep(3000L)
            mLog("Service tick !")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mLog("Service destroyed !")
    }
}
