/*
 * Plain stand-in for Google Mobile Ads (an ad service, not rebuilt): it shows no ads and only
 * lets the app's ad code run. An interstitial counts as loaded once loadAd is called, and
 * show() opens and closes it at once through its AdListener.
 */
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

object MobileAds {
    fun initialize(context: Context, applicationCode: String) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, private val height: Int) {
    fun getHeight() = height

    companion object {
        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}

abstract class AdListener {
    open fun onAdOpened() {}
    open fun onAdClosed() {}
}

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adUnitId: String = ""

    fun setAdSize(size: AdSize) {}

    fun loadAd(request: AdRequest) {}
}

class InterstitialAd(context: Context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        adListener?.onAdOpened()
        adListener?.onAdClosed()
    }
}
