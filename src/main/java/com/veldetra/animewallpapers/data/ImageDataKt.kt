@file:JvmName("ImageDataKt")

package com.veldetra.animewallpapers.data

/**
 * Top-level mutable list shared process-wide under the ImageDataKt class name; nothing here
 * synchronizes access.
 */
val images_list_storage = ArrayList<ImageData>()
