/*
 * Holds a notification's id, title, content and url, plus two optional button-title strings.
 */
package com.veldetra.animewallpapers.data

import java.io.Serializable

data class Notification(
    val id: String,
    val title: String,
    val content: String,
    val url: String,
    val no_btn_title: String = "",
    val ok_btn_title: String = ""
) : Serializable
