/*
 * Shows a swipeable full-screen pager over a list of images passed in the intent extras, starting
 * at a given position, with buttons to set the current image as wallpaper, save it, share it, mark
 * it as a favorite, or play an automatic slideshow. Favorites are kept as a string set in the
 * app's shared preferences, and the favorite icon is refreshed whenever the selected page changes.
 * Interstitial ads are loaded once in setUp and shown only when loaded and enough time has passed
 * since the last ad. The slideshow is driven by a java.util.Timer whose task posts each page step
 * back to the UI thread.
 */
package com.veldetra.animewallpapers.activities

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.Toast

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.veldetra.animewallpapers.R
import com.veldetra.animewallpapers.adapters.ImageSliderAdapter
import com.veldetra.animewallpapers.data.APP_ID
import com.veldetra.animewallpapers.data.FAVORITE_PREFS_NAME
import com.veldetra.animewallpapers.data.PERMISSIONS_REQUEST_WRITE_EXTERNAL
import com.veldetra.animewallpapers.data.Image
import com.veldetra.animewallpapers.data.imageToFav
import com.veldetra.animewallpapers.data.saveImageToGallery
import com.veldetra.animewallpapers.data.setWallpaperFromBitmap
import com.veldetra.animewallpapers.data.shareImage

import java.util.Timer

import kotlinx.android.synthetic.main.activity_image_slider.*

import org.jetbrains.anko.alert

class ImageSliderActivity : AppCompatActivity() {
    private lateinit var images: ArrayList<Image>
    private lateinit var prefs: SharedPreferences
    lateinit var timer: Timer
    var sliderPlaying: Boolean = false
    private lateinit var interstitialAd: InterstitialAd
    /**
     * Minimum gap between interstitials, in milliseconds, since it is compared with a difference
     * of System.currentTimeMillis values.
     */
    private var minTimeToShowNewAds = 50000
    private var firstEnterTime = 7000
    /**
     * Starts at creation time and is shifted back in setUp, then reset each time an ad is closed.
     */
    private var interstitialAdShowTime: Long = System.currentTimeMillis()
    val PLAY_DELAY = 3000L //3 sec

    /**
     * setUp must run here, because the ad object, preferences and image list it creates are used
     * by every later callback.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_slider)
        setUp()
    }

    override fun onPause() {
        super.onPause()
        // Stopping the slideshow and restoring the buttons means the screen returns from the
        // background with the controls and system bars visible.
        pauseSlider()
        showOptionsButtons()
    }

    override fun onResume() {
        super.onResume()
        showOptionsButtons()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Unlike showInterstitial, this path skips the time gap and needs only a loaded ad.
        if (interstitialAd.isLoaded) {
            interstitialAd.show()
        }
    }

    fun setUp() {
        // Moves the last-ad time back by 50000 - 7000 = 43000 ms, so canShowAds first returns true
        // about 7000 ms after setUp: now - (t0 - 43000) > 50000 means now - t0 > 7000.
        interstitialAdShowTime -= minTimeToShowNewAds - firstEnterTime
        prefs = this.getSharedPreferences(APP_ID, Context.MODE_PRIVATE)
        images = intent.extras.get("images") as ArrayList<Image>
        val pos = intent.extras.getInt("position")
        // Runs before the page listener is attached, because setting currentItem below is not
        // reported to it; this sets the icon for the starting page.
        setUpFavImage(pos)
        image_slider.adapter = ImageSliderAdapter(this, images)
        image_slider.currentItem = pos

        // Attached after the starting page is set, so later swipes and slideshow steps refresh the
        // favorite icon.
        image_slider.addOnPageChangeListener(ViewPagerScrollListener())
        setBtnClickEvent()
        loadAds()
    }

    fun hideSystemUI() {
        // Hides both the status and navigation bars; the layout flags keep the pager laid out as
        // if the bars were gone, so it does not resize when they appear or disappear.
        image_slider.systemUiVisibility = (SYSTEM_UI_FLAG_IMMERSIVE
                or SYSTEM_UI_FLAG_LAYOUT_STABLE
                or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or SYSTEM_UI_FLAG_FULLSCREEN)
    }


    fun showSystemUI() {
        // Keeps the same layout flags but drops the hide flags, so the bars reappear over the
        // content without a relayout.
        image_slider.systemUiVisibility =
            (SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

    }

    fun loadAds() {
        MobileAds.initialize(this, getString(R.string.ads_app_id))

        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = this.getString(R.string.interstitial_id)

        val adRequest = AdRequest.Builder().build()
        interstitialAd.loadAd(adRequest)
        // On close the next ad is requested at once and the close time is recorded, so the 50000
        // ms gap counts from when the user dismissed the previous ad.
        interstitialAd.adListener = object : AdListener() {

            override fun onAdOpened() {
            }

            override fun onAdClosed() {
                interstitialAd.loadAd(AdRequest.Builder().build())
                interstitialAdShowTime = System.currentTimeMillis()
            }
        }
    }

    fun showInterstitial() {
        if (interstitialAd.isLoaded && canShowAds()) {
            interstitialAd.show()
        }
    }

    fun canShowAds(): Boolean {
        // A strict comparison, so exactly 50000 ms after the last ad is still too soon.
        return System.currentTimeMillis() - interstitialAdShowTime > minTimeToShowNewAds
    }

    fun setBtnClickEvent() {
        slider_item_wallpaper_btn.setOnClickListener {
            showInterstitial()
            val slideImg = getCurrentVisibleImage()
            // Reads the bitmap of the image the current page is showing, not the original file.
            var bitmap: Bitmap = (slideImg.drawable as BitmapDrawable).bitmap
            setWallpaperFromBitmap(this.applicationContext, bitmap)
        }

        slider_item_download_btn.setOnClickListener {
            showInterstitial()
            var slideImg = getCurrentVisibleImage()
            saveImageToGallery(this, slideImg)
        }
        // Sharing shows no ad; a false result from shareImage is reported in a dialog.
        slider_item_share_btn.setOnClickListener {
            val slideImg = getCurrentVisibleImage()
            val shared = shareImage(this, slideImg)
            if (!shared) {
                alert(getString(R.string.share_failed)) {
                    positiveButton(android.R.string.ok) {}
                }.show()
            }
        }

        slider_item_favorite_btn.setOnClickListener {
            showInterstitial()
            // The pager position indexes straight into images, since the adapter was built from
            // that same list.
            val currentIndex = image_slider.currentItem
            var image = images[currentIndex]
            toggleFavorite(image)
        }

        play_button.setOnClickListener {
            if (sliderPlaying) {
                pauseSlider()
            } else {
                playSlider()
            }
        }
    }

    fun pauseSlider() {
        // The timer is only initialised by playSlider, so the flag also guards against touching it
        // before the first play, as onPause does.
        if (sliderPlaying) {
            sliderPlaying = false
            timer.cancel()
            play_button.setImageResource(R.drawable.ic_play_arrow_black_24dp)
        }
    }

    /**
     * Guarded by the flag so a second tap cannot start a second timer.
     */
    fun playSlider() {
        if (!sliderPlaying) {
            hideOptionsButtons()
            sliderPlaying = true
            play_button.setImageResource(R.drawable.ic_pause_black_24dp)
            var task: java.util.TimerTask = object : java.util.TimerTask() {
                // The task runs on the timer's background thread, so the pager change is posted to
                // the UI thread.
                override fun run() {
                    runOnUiThread {
                        showInterstitial()
                        image_slider.currentItem = image_slider.currentItem + 1
                        // Stops once the last page is reached; with 5 images, starting at position
                        // 2, the steps go to 3, then to 4, which equals size - 1 and pauses.
                        if (image_slider.currentItem == images.size - 1) {
                            pauseSlider()
                        }
                    }
                }
            }
            // A new Timer is needed for every play, since a cancelled java.util.Timer cannot
            // schedule again.
            timer = Timer();
            // The first step comes after 500 ms, then one every PLAY_DELAY ms.
            timer.schedule(task, 500, PLAY_DELAY)
        }
    }


    fun toggleFavorite(image: Image) {
        val editor = prefs.edit()
        // An empty set is used when nothing has been stored yet. The stored set is copied, since
        // the one that the preferences return must not be changed.
        val favs = LinkedHashSet(prefs.getStringSet(FAVORITE_PREFS_NAME, linkedSetOf()))
        var imgId: Int
        // Membership is decided by the imageToFav key of the image, so the same image always maps
        // to the same entry.
        if (isFavorite(image)) {
            favs.remove(imageToFav(image))
            imgId = R.drawable.ic_favorite_off
        } else {
            favs.add(imageToFav(image))
            imgId = R.drawable.ic_favorite_on
        }
        slider_item_favorite_btn.setImageResource(imgId)
        // The other keys in this preferences file, such as the rated flag, are kept; commit writes
        // synchronously.
        editor.putStringSet(FAVORITE_PREFS_NAME, favs).commit()
    }

    fun isFavorite(image: Image): Boolean {
        // Reads the stored set on every call, so the result reflects the latest commit from
        // toggleFavorite.
        val favs = prefs.getStringSet(FAVORITE_PREFS_NAME, linkedSetOf())
        return favs.contains(imageToFav(image))
    }

    fun hideOptionsButtons() {
        hideSystemUI()
        // The container stays VISIBLE during the animation and becomes GONE only in the listener
        // at its end.
        image_slider_btn_container.startAnimation(slideUpAnimation())
        hideSliderPlayBtn()
    }

    fun showOptionsButtons() {
        showSystemUI()
        // Made visible before animating, because a GONE view would not show the slide-down
        // animation.
        image_slider_btn_container.visibility = View.VISIBLE
        image_slider_btn_container.startAnimation(slideDownAnimation())
        showSliderPlayBtn()
    }

    fun hideSliderPlayBtn() {
        // Moves the button down by its own height over 150 ms, then the listener sets it to GONE.
        var anim = TranslateAnimation(0f, 0f, 0f, play_button.height.toFloat())
        anim.duration = 150
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                play_button.visibility = View.GONE
            }

        })
        play_button.startAnimation(anim)
    }

    fun showSliderPlayBtn() {
        // Starts one button height below its resting place and slides back to it.
        var anim =
            TranslateAnimation(0f, 0f, play_button.height.toFloat(), 0f)
        anim.duration = 150
        play_button.visibility = View.VISIBLE
        play_button.startAnimation(anim)
    }

    fun slideUpAnimation(): Animation? {
        val slide = AnimationUtils.loadAnimation(this, R.anim.slide_up)
        slide.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                image_slider_btn_container.visibility = View.GONE
            }

        })
        // The 200 ms offset delays the slide-up, and with it the switch to GONE.
        slide.startOffset = 200
        return slide
    }

    fun slideDownAnimation(): Animation? {
        val slide = AnimationUtils.loadAnimation(this, R.anim.slide_down)
        return slide
    }

    fun getCurrentVisibleImage(): ImageView {
        val currentPos = image_slider.currentItem
        // pages are tagged with their position by the adapter
        val view = image_slider.findViewWithTag<ConstraintLayout>(currentPos)
        return view.findViewById(R.id.slider_item_image)
    }

    fun isOptionButtonsVisible(): Boolean {
        // During the 200 ms offset and the slide-up the container is still VISIBLE, so a toggle in
        // that window shows the buttons again.
        return image_slider_btn_container.visibility == View.VISIBLE
    }

    fun toggleOptionsBtn() {
        // Switches between the two states, using the container's visibility as the current state.
        if (isOptionButtonsVisible()) {
            hideOptionsButtons()
        } else {
            showOptionsButtons()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        if (requestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL) {
            // An empty result, as when the request is interrupted, is treated as a denial; on a
            // grant the save is repeated for the page currently shown.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImageToGallery(this, getCurrentVisibleImage())
            } else {
                var error = getString(R.string.enable_to_save_image)
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sets the icon only from what is stored, without changing the favorites set.
     */
    fun setUpFavImage(position: Int) {
        var image = images[position]
        if (isFavorite(image)) {
            slider_item_favorite_btn.setImageResource(R.drawable.ic_favorite_on)
        } else {
            slider_item_favorite_btn.setImageResource(R.drawable.ic_favorite_off)
        }

    }

    /**
     * Each selected page, whether swiped to or reached by the slideshow, may show an ad (still
     * limited by the time gap) and refreshes the favorite icon for that page.
     */
    inner class ViewPagerScrollListener : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            showInterstitial()
            setUpFavImage(position)
        }

    }
}
