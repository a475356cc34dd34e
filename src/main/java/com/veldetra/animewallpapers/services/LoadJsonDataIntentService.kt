package com.veldetra.animewallpapers.services

/**
 * IntentService uses this name for its worker thread, so log thread names show it.
 */
internal val NOTIFICATION_SERVICE_NAME = "com.veldetra.walls.onepiceNotificationsIntentService"
