/*
 * Pairs a resource id and description with a fromLocal flag, which defaults to true, and an
 * optional url.
 */
package com.veldetra.animewallpapers.data

import java.io.Serializable

data class ImageData(
    val resId: Int,
    val description: String,
    val fromLocal: Boolean = true,
    val url: String = ""
) : Serializable

/**
 * Top-level and mutable, so every caller shares this one list.
 */
val images_list_storage = ArrayList<ImageData>()
