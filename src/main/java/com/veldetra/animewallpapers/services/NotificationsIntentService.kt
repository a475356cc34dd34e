package com.veldetra.animewallpapers.services

import android.app.IntentService
import android.content.Intent
import com.veldetra.animewallpapers.data.mLog

/**
 * IntentService uses this name for its worker thread, so log thread names show it.
 */
internal val NOTIFICATION_SERVICE_NAME = "com.veldetra.walls.onepiceNotificationsIntentService"

class NotificationsIntentService : IntentService(NOTIFICATION_SERVICE_NAME) {

    @Volatile private var destroyed = false

    /**
     * Runs on the IntentService worker thread. The loop ends once the service is destroyed, so
     * the worker thread ends too.
     */
    override fun onHandleIntent(intent: Intent?) {
        mLog("Service started !")
        // Logs a tick every three seconds until the service is destroyed
        while (!destroyed) {
            Thread.sleep(3000L)
            mLog("Service tick !")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyed = true
        mLog("Service destroyed !")
    }
}
