/*
 * Describes one wallpaper by url and description, plus an optional HD url.
 */
package com.veldetra.animewallpapers.data

import java.io.Serializable

data class Image(
    val url: String,
    val description: String,
    val url_hd: String = ""
) : Serializable
