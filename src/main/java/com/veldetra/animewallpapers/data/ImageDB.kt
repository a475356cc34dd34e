/*
 * Bundles a notification flag, notifications, daily images and the main image list; every field
 * has a default, and only images can be reassigned.
 */
package com.veldetra.animewallpapers.data

import java.io.Serializable

data class ImageDB(
    val show_notifications: Boolean = false,
    val notifications: ArrayList<Notification> = ArrayList(),
    val daily: ArrayList<Image> = ArrayList(),
    var images: ArrayList<Image> = ArrayList()
) : Serializable
