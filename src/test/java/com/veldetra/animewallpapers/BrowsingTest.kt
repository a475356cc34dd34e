/*
 * Robolectric tests of browsing: the splash choosing between the cache and the bundled asset, the
 * splash opening the home screen once, the grid's ad cells and how grid positions map to slider
 * positions, the recent and favourites tabs, the favourite and JSON round trips, and HD loading
 * and retry in the slider. grid() runs the main looper before reading the adapter, because tab
 * changes and loads come back through posted work.
 */
package com.veldetra.animewallpapers

import android.content.Context
import android.support.design.widget.BottomNavigationView
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.google.android.gms.ads.AdView
import com.veldetra.animewallpapers.activities.ImageSliderActivity
import com.veldetra.animewallpapers.activities.MainActivity
import com.veldetra.animewallpapers.activities.SplashActivity
import com.veldetra.animewallpapers.adapters.GalleryAdapter
import com.veldetra.animewallpapers.data.APP_ID
import com.veldetra.animewallpapers.data.FAVORITE_PREFS_NAME
import com.veldetra.animewallpapers.data.Image
import com.veldetra.animewallpapers.data.favToImage
import com.veldetra.animewallpapers.data.imageToFav
import com.veldetra.animewallpapers.data.parseJsonData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class BrowsingTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun grid(main: MainActivity): GalleryAdapter {
        shadowOf(main.mainLooper).idle()
        return main.findViewById<RecyclerView>(R.id.gallery_recycler).adapter as GalleryAdapter
    }

    @Test
    fun splashReadsTheCacheFileAndFallsBackToTheAssetWhenItDoesNotParse() {
        val cache = Robo.cacheFile()
        cache.writeText("""{"images": [{"url": "a", "url_hd": "b", "description": "cached"}]}""")
        // The cached JSON has url "a", url_hd "b" and description "cached", which gives Image("a",
        // "cached", "b"). The second argument is therefore the description and the third the HD
        // URL.
        assertEquals(listOf(Image("a", "cached", "b")), AppStart.launch().data.images)
        cache.writeText("not a catalogue")
        // A cache that does not parse is ignored, and the 24-image asset is used instead.
        assertEquals(24, AppStart.launch().data.images.size)
    }

    @Test
    fun aSplashResumedAgainWithinItsDelayOpensTheHomeOnce() {
        // The splash is resumed twice before its delay ends, so any code run on resume runs twice.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().pause().resume().get()
        Robo.waitFor { splash.isFinishing }
        // a second launch would come within the three seconds that the splash waits
        Thread.sleep(3000)
        shadowOf(splash.mainLooper).idle()
        assertNotNull(shadowOf(splash).nextStartedActivity)
        // The first call returns the started activity and consumes it, so a null from the second
        // call shows that only one activity was started.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun homeGridPutsAnAdCellAfterEveryTwentyOneImagesAndOpensTheSliderAtTheTappedImage() {
        val main = Robo.main()
        val recycler = main.findViewById<RecyclerView>(R.id.gallery_recycler)
        val adapter = grid(main)
        // 24 images plus one ad cell give 25 cells.
        assertEquals(25, adapter.itemCount)
        // View type 2 at index 21 marks the ad cell, which comes after the images at indexes 0 to
        // 20.
        assertEquals(2, adapter.getItemViewType(21))
        // A span size of 3 makes the ad cell take more than an image cell's single span.
        assertEquals(3, (recycler.layoutManager as GridLayoutManager).spanSizeLookup.getSpanSize(21))
        // the image displaced by the ad cell goes last; the slider's list holds no ad cell
        assertEquals(21, adapter.setUpPosition(22))
        // The last slider entry, at index 23, is "Wallpaper 22", the image that the ad cell pushed
        // out of its place.
        assertEquals("Wallpaper 22", adapter.setUpData()[23].description)
        recycler.scrollToPosition(21)
        shadowOf(main.mainLooper).idle()
        // The grid only creates holders for cells on screen, so it is scrolled to index 21 first.
        val ad = recycler.findViewHolderForAdapterPosition(21)!!.itemView
        assertTrue(ad is AdView)
        // a longer catalogue has more ad cells, and each ad holder needs a view of its own
        val moreAds = List(3) { adapter.onCreateViewHolder(recycler, 2).itemView }
        // Four distinct views mean that no two ad holders share one AdView.
        assertEquals(4, (moreAds + ad).distinct().size)

        recycler.scrollToPosition(0)
        shadowOf(main.mainLooper).idle()
        // Adapter position 2 comes before the ad cell, so it maps to slider position 2 unchanged.
        recycler.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.gallery_image).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ImageSliderActivity::class.java.name, started.component!!.className)
        assertEquals(2, started.getIntExtra("position", -1))
        assertEquals(24, (started.getSerializableExtra("images") as List<*>).size)
    }

    @Test
    fun recentShowsTheDailyListWithAnAdCellAfterNineImages() {
        val main = Robo.main()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_recent
        val adapter = grid(main)
        assertEquals("RECENT_ONLY_TAG", main.currentFragment.tag)
        // 13 cells, with the ad cell at index 9, after nine images.
        assertEquals(13, adapter.itemCount)
        assertEquals(2, adapter.getItemViewType(9))
    }

    @Test
    fun favouritesShowTheStoredImagesOrTellThatThereAreNone() {
        val main = Robo.main()
        val navigation = main.findViewById<BottomNavigationView>(R.id.navigation)
        navigation.selectedItemId = R.id.navigation_favorites
        shadowOf(main.mainLooper).idle()
        // With no favourites stored, the tab shows the no_favorite_found dialog instead of a list.
        assertEquals(app.getString(R.string.no_favorite_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        val image = Robo.catalogue().images[3]
        app.getSharedPreferences(APP_ID, Context.MODE_PRIVATE).edit()
            .putStringSet(FAVORITE_PREFS_NAME, setOf(imageToFav(image))).commit()
        // Leaving the tab and selecting it again makes it read the favourites from preferences
        // again.
        navigation.selectedItemId = R.id.navigation_home
        navigation.selectedItemId = R.id.navigation_favorites
        assertEquals(listOf(image), grid(main).setUpData())
    }

    @Test
    fun favouritesAndCataloguesAreReadBackAsWritten() {
        val image = Image("u", "d", "hd")
        assertEquals(image, favToImage(imageToFav(image)))
        // Malformed JSON makes parseJsonData return null rather than throw.
        assertNull(parseJsonData("{ images: [ }"))
    }

    @Test
    fun sliderLoadsTheHdImageAndTapsShowOrHideTheButtons() {
        val slider = Robo.slider(Robo.catalogue().images, 1).get()
        val pager = slider.findViewById<ViewPager>(R.id.image_slider)
        assertEquals(1, pager.currentItem)
        // Slider pages are tagged with their position, which lets the test find the page for image
        // 1.
        val page = pager.findViewWithTag<View>(1)
        val progress = page.findViewById<View>(R.id.slider_item_progress_bar)
        // The progress bar is hidden only once Glide's load has finished.
        Robo.waitFor { progress.visibility == View.GONE }
        val image = page.findViewById<ImageView>(R.id.slider_item_image)
        assertEquals(ImageView.ScaleType.FIT_XY, image.scaleType)
        // the HD files are 80 x 100, the others 40 x 60
        assertEquals(0.8, image.drawable.intrinsicWidth.toDouble() / image.drawable.intrinsicHeight, 0.02)
        val buttons = slider.findViewById<View>(R.id.image_slider_btn_container)
        image.performClick()
        // Hiding the buttons runs an animation, and they only become GONE once it is run to its
        // end.
        Robo.finishAnimation(buttons)
        assertEquals(View.GONE, buttons.visibility)
        // The second tap shows the buttons again, and the check straight after needs no animation
        // to run.
        image.performClick()
        assertEquals(View.VISIBLE, buttons.visibility)
    }

    @Test
    fun aFailedLoadShowsTryAgainWhichLoadsAgain() {
        // Neither asset exists, so both the normal load and the HD load fail.
        val missing = Image("file:///android_asset/missing.png", "missing", "file:///android_asset/missing_hd.png")
        val page = Robo.slider(arrayListOf(missing), 0).get().findViewById<ViewPager>(R.id.image_slider).findViewWithTag<View>(0)
        val tryAgain = page.findViewById<Button>(R.id.try_agin_btn)
        val progress = page.findViewById<View>(R.id.slider_item_progress_bar)
        Robo.waitFor { tryAgain.visibility == View.VISIBLE }
        assertEquals(View.GONE, progress.visibility)
        tryAgain.performClick()
        // Try again hides itself, shows the progress bar and starts the load again, which fails
        // again and brings the button back.
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(View.GONE, tryAgain.visibility)
        Robo.waitFor { tryAgain.visibility == View.VISIBLE }
    }
}
