/*
 * Stand-in for Anko's view DSL (Anko is not served): only the members that the app calls.
 * Each builder makes the view, runs its init and adds it to the enclosing ViewGroup.
 */
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

inline fun <T : View> ViewManager.ankoView(factory: (Context) -> T, init: T.() -> Unit): T {
    val parent = this as ViewGroup
    val view = factory(parent.context)
    view.init()
    parent.addView(view)
    return view
}

inline fun ViewManager.linearLayout(init: LinearLayout.() -> Unit): LinearLayout = ankoView(::LinearLayout, init)

inline fun ViewManager.imageView(init: ImageView.() -> Unit): ImageView = ankoView(::ImageView, init)

inline fun ViewManager.textView(text: CharSequence?, init: TextView.() -> Unit): TextView =
    ankoView(::TextView) {
        this.text = text
        init()
    }

var LinearLayout.horizontalGravity: Int
    get() = throw UnsupportedOperationException("horizontalGravity has no getter")
    set(value) = setHorizontalGravity(value)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
