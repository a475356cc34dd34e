/*
 * Robolectric tests of the slider's buttons: set as wallpaper, save with its permission flow,
 * share, favourite toggling as seen in the favourites tab, an image with no HD URL, and the
 * slideshow. loaded() opens the slider and waits until the page's progress bar is gone, so that
 * actions needing the loaded image have one. icon() reports which drawable resource a button
 * shows, and the favourite and play tests use it to follow their state.
 */
package com.veldetra.animewallpapers

import android.Manifest
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.support.design.widget.BottomNavigationView
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.veldetra.animewallpapers.activities.ImageSliderActivity
import com.veldetra.animewallpapers.adapters.GalleryAdapter
import com.veldetra.animewallpapers.data.APP_ID
import com.veldetra.animewallpapers.data.FAVORITE_PREFS_NAME
import com.veldetra.animewallpapers.data.Image
import com.veldetra.animewallpapers.data.imageToFav
import com.veldetra.animewallpapers.data.parseJsonData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import android.content.DialogInterface

@RunWith(RobolectricTestRunner::class)
class SliderActionsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so the asset catalogue is read again for every
     * test.
     */
    private val images = Robo.catalogue().images

    /** The slider at position, once its page has loaded. */
    private fun loaded(position: Int): ImageSliderActivity {
        val slider = Robo.slider(images, position).get()
        val page = slider.findViewById<ViewPager>(R.id.image_slider).findViewWithTag<View>(position)
        // The wallpaper, save and share actions use the shown image, so they need the load to have
        // finished.
        Robo.waitFor { page.findViewById<View>(R.id.slider_item_progress_bar).visibility == View.GONE }
        return slider
    }

    /**
     * createdFromResId gives the resource id the button's drawable was created from, so the test
     * can tell which icon is shown.
     */
    private fun icon(slider: ImageSliderActivity, id: Int) =
        shadowOf(slider.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun setAsWallpaperHandsTheImageToTheWallpaperManager() {
        loaded(0).findViewById<View>(R.id.slider_item_wallpaper_btn).performClick()
        // A non-null bitmap for FLAG_SYSTEM shows that the image reached WallpaperManager.
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM))
    }

    @Test
    fun saveAsksForStorageThenWritesTheImageAndHasItScanned() {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        // With the rationale flag set, the save first shows the request_write_external_explanation
        // dialog instead of asking at once.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        val slider = loaded(0)
        slider.findViewById<View>(R.id.slider_item_download_btn).performClick()
        val explanation = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.request_write_external_explanation), shadowOf(explanation).message)
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(slider.mainLooper).idle()
        // Pressing OK requests only WRITE_EXTERNAL_STORAGE.
        assertEquals(listOf(permission), shadowOf(slider).lastRequestedPermission.requestedPermissions.toList())

        // The result is delivered by hand with request code 1, since no permission UI runs here.
        slider.onRequestPermissionsResult(1, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.enable_to_save_image), ShadowToast.getTextOfLatestToast())

        // The permission is granted in the app as well as in the result, so the two agree when the
        // image is saved.
        shadowOf(app).grantPermissions(permission)
        slider.onRequestPermissionsResult(1, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // single() fails unless exactly one file was saved in the com.veldetra.AnimeWallpapers
        // folder.
        val saved = File(Environment.getExternalStorageDirectory(), "com.veldetra.AnimeWallpapers").listFiles()!!.single()
        assertTrue(saved.length() > 0)
        // The media-scan broadcast for the saved file's URI is expected to be the last one sent.
        val scan = shadowOf(app).broadcastIntents.last()
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.action)
        assertEquals(Uri.fromFile(saved), scan.data)
        assertEquals("Image saved successfully", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareStartsAChooserWithTheImageFileOrTellsThatItFailed() {
        val slider = loaded(0)
        slider.findViewById<View>(R.id.slider_item_share_btn).performClick()
        val chooser = shadowOf(slider).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", share.type)
        // The shared stream is a file URI whose file holds the written JPEG bytes.
        assertTrue(File(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!).length() > 0)

        slider.findViewById<ViewPager>(R.id.image_slider).findViewWithTag<View>(0)
            .findViewById<ImageView>(R.id.slider_item_image).setImageDrawable(ColorDrawable(0))
        slider.findViewById<View>(R.id.slider_item_share_btn).performClick()
        assertEquals(app.getString(R.string.share_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun favouriteTogglesTheImageInTheFavouritesTab() {
        // The test does not wait for the load, since favouriting changes preferences and the icon,
        // not the image.
        val slider = Robo.slider(images, 5).get()
        val button = slider.findViewById<View>(R.id.slider_item_favorite_btn)
        val prefs = app.getSharedPreferences(APP_ID, Context.MODE_PRIVATE)
        assertEquals(R.drawable.ic_favorite_off, icon(slider, R.id.slider_item_favorite_btn))
        button.performClick()
        assertEquals(R.drawable.ic_favorite_on, icon(slider, R.id.slider_item_favorite_btn))
        // The stored set holds exactly the imageToFav string of image 5.
        assertEquals(setOf(imageToFav(images[5])), prefs.getStringSet(FAVORITE_PREFS_NAME, null))

        val main = Robo.main()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_favorites
        shadowOf(main.mainLooper).idle()
        val favourites = { (main.findViewById<RecyclerView>(R.id.gallery_recycler).adapter as GalleryAdapter).setUpData() }
        assertEquals(listOf(images[5]), favourites())

        button.performClick()
        assertEquals(R.drawable.ic_favorite_off, icon(slider, R.id.slider_item_favorite_btn))
        // Selecting the favourites tab again makes it read preferences anew, so the removal shows
        // as an empty list.
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_favorites
        shadowOf(main.mainLooper).idle()
        assertEquals(emptyList<Any>(), favourites())
    }

    @Test
    fun anImageWithoutAnHdUrlOpensFromTheGridAndComesBackFromFavouritesAsItWas() {
        // The catalogue entry has no url_hd.
        val main = Robo.main(parseJsonData("""{"images": [{"url": "file:///android_asset/w1.png", "description": "no hd"}]}""")!!)
        shadowOf(main.mainLooper).idle()
        val grid = { main.findViewById<RecyclerView>(R.id.gallery_recycler) }
        grid().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.gallery_image).performClick()
        val opened = shadowOf(main).nextStartedActivity.getSerializableExtra("images") as ArrayList<Image>
        Robo.slider(opened, 0).get().findViewById<View>(R.id.slider_item_favorite_btn).performClick()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_favorites
        shadowOf(main.mainLooper).idle()
        // The missing HD URL comes back as "", and this Image goes through the grid, the slider
        // and the favourites store unchanged.
        assertEquals(listOf(Image("file:///android_asset/w1.png", "no hd", "")), (grid().adapter as GalleryAdapter).setUpData())
    }

    @Test
    fun slideshowAdvancesUntilTheLastImageAndPausesOnASecondPress() {
        // Starting at 22 of 24 leaves one step to the last index, 23, so the slideshow stops on
        // its own soon after.
        val slider = Robo.slider(images, 22).get()
        val play = slider.findViewById<View>(R.id.play_button)
        play.performClick()
        assertEquals(R.drawable.ic_pause_black_24dp, icon(slider, R.id.play_button))
        // sliderPlaying turns false by itself once the last image is reached, and the icon goes
        // back to play.
        Robo.waitFor { !slider.sliderPlaying }
        assertEquals(23, slider.findViewById<ViewPager>(R.id.image_slider).currentItem)
        assertEquals(R.drawable.ic_play_arrow_black_24dp, icon(slider, R.id.play_button))

        // Pressing play starts the slideshow, and pressing again pauses it, so each press flips
        // sliderPlaying.
        play.performClick()
        assertTrue(slider.sliderPlaying)
        play.performClick()
        assertFalse(slider.sliderPlaying)
    }
}
