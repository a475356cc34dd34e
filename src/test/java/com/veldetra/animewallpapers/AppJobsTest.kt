/*
 * Robolectric tests of MainActivity's background jobs and side features: the no-network dialog,
 * syncing the catalogue from a storage folder into the cache, retrying after a storage failure,
 * the options-menu intents, the rate dialog paced by resume counts, ad pacing and the notification
 * service. storage() points the firebase.storage.dir property at a temporary folder, and the
 * @After hook clears it again. The dialog helpers run the main looper before reading a dialog and
 * after pressing a button, because dialogs and their follow-ups are posted. Robo.waitFor polls
 * until work done on background threads has come back.
 */
package com.veldetra.animewallpapers

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import com.veldetra.animewallpapers.activities.ImageSliderActivity
import com.veldetra.animewallpapers.activities.MainActivity
import com.veldetra.animewallpapers.adapters.GalleryAdapter
import com.veldetra.animewallpapers.data.APP_ID
import com.veldetra.animewallpapers.data.FAVORITE_PREFS_NAME
import com.veldetra.animewallpapers.services.NotificationsIntentService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * The Robolectric application, through which the tests read strings, system services and
     * shared preferences.
     */
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun clearStorageFolder() {
        // Clearing the property leaves the next test with no storage folder unless it calls
        // storage() or the FIREBASE_STORAGE_DIR environment variable names one, so
        // StorageReference.getBytes fails for it.
        System.clearProperty("firebase.storage.dir")
    }

    /**
     * Each call makes a new temporary folder. The catalogue is written under data_file_name only
     * when it is non-null, so storage(null) yields an empty folder and getBytes fails with "No
     * object at". The folder is returned so that a test can add the file later.
     */
    private fun storage(catalogue: String?): File {
        val folder = Files.createTempDirectory("storage").toFile()
        if (catalogue != null) File(folder, app.getString(R.string.data_file_name)).writeText(catalogue)
        System.setProperty("firebase.storage.dir", folder.path)
        return folder
    }

    /**
     * getLatestAlertDialog gives the most recent dialog, which is only there once the looper has
     * run the posted code that shows it.
     */
    private fun latestDialogMessage(): CharSequence {
        shadowOf(app.mainLooper).idle()
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message
    }

    /**
     * The idle afterwards lets the click's follow-up, such as a new dialog or a started activity,
     * happen before the caller asserts.
     */
    private fun press(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(app.mainLooper).idle()
    }

    @Test
    fun withoutNetworkTheSyncOffersToTryAgainOrCancel() {
        // A null active network makes MainActivity find no connection as it starts.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val main = Robo.main()
        assertEquals(app.getString(R.string.no_internet_access_title), latestDialogMessage())
        // The first dialog is kept so that the check that follows can compare by identity: Try
        // again must show a new dialog, not leave the old one showing.
        val first = ShadowAlertDialog.getLatestAlertDialog()
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() !== first)
        assertEquals(app.getString(R.string.no_internet_access_title), latestDialogMessage())
        press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // nothing is cached yet, so a sync keeps the catalogue that the splash gave
        shadowOf(main).clickMenuItem(R.id.options_sync)
        // 24 is the number of images in the bundled asset catalogue that Robo.main passes in the
        // intent.
        assertEquals(24, main.data.images.size)
    }

    @Test
    fun syncFetchesTheCatalogueIntoTheCacheAndTheGridReloadsFromIt() {
        // This two-image catalogue differs from the 24-image asset, so the grid can only show "new
        // 1" and "new 2" if it reloaded from what was fetched.
        storage("""{"images": [{"url": "n1", "url_hd": "h1", "description": "new 1"}, {"url": "n2", "url_hd": "h2", "description": "new 2"}]}""")
        val main = Robo.main()
        val cache = Robo.cacheFile()
        // The fetch MainActivity starts on launch runs on a background thread and writes the
        // cache, so the test waits until the file exists and is non-empty before it syncs.
        Robo.waitFor { cache.isFile && cache.length() > 0 }
        shadowOf(main).clickMenuItem(R.id.options_sync)
        shadowOf(main.mainLooper).idle()
        val adapter = main.findViewById<RecyclerView>(R.id.gallery_recycler).adapter as GalleryAdapter
        assertEquals(listOf("new 1", "new 2"), adapter.setUpData().map { it.description })
    }

    @Test
    fun aStorageFailureOffersToTryAgain() {
        // No catalogue file is written, so the fetch fails and MainActivity shows the
        // cant_connect_to_server dialog.
        val folder = storage(null)
        Robo.main()
        Robo.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(app.getString(R.string.cant_connect_to_server), latestDialogMessage())
        // The file is written before Try again is pressed, so the second fetch finds an object.
        // The wait that follows passes only when the cache holds exactly "{}", which shows that
        // the retry fetched again.
        File(folder, app.getString(R.string.data_file_name)).writeText("{}")
        press(DialogInterface.BUTTON_POSITIVE)
        val cache = Robo.cacheFile()
        Robo.waitFor { cache.isFile && cache.readText() == "{}" }
    }

    @Test
    fun optionsMenuRatesOpensTheDeveloperPageAndShares() {
        val main = Robo.main()
        shadowOf(main).clickMenuItem(R.id.options_rate_us)
        assertEquals(app.getString(R.string.rate_us_link), shadowOf(main).nextStartedActivity.dataString)
        shadowOf(main).clickMenuItem(R.id.options_apps)
        val apps = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, apps.action)
        assertTrue(apps.dataString!!.contains("/store/apps/developer"))
        shadowOf(main).clickMenuItem(R.id.options_share)
        // The share goes through a chooser, whose EXTRA_INTENT holds the inner intent that carries
        // the text.
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.getString(R.string.share_link), share.getStringExtra(Intent.EXTRA_TEXT))
    }

    /**
     * setup() runs the first onResume, and each pause/resume pair adds one more, so onResume runs
     * count times in all. For example, resumes(4) makes one setup and three pairs.
     */
    private fun resumes(count: Int): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("data", Robo.catalogue())).setup()
        repeat(count - 1) { controller.pause().resume() }
        shadowOf(app.mainLooper).idle()
        return controller.get()
    }

    @Test
    fun theRateDialogComesOnTheFourthResumeUntilRated() {
        val main = resumes(4)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.rate_us_alert_title), shadowOf(dialog).title)
        val prefs = app.getSharedPreferences(APP_ID, Context.MODE_PRIVATE)
        // A favourite is stored before Rate is pressed, to check that marking the app as rated
        // keeps the other entries in the same preferences file.
        prefs.edit().putStringSet(FAVORITE_PREFS_NAME, setOf("favourite")).commit()
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.rate_us_link), shadowOf(main).nextStartedActivity.dataString)
        assertEquals("YES", prefs.getString("ALREADY_RATED", null))
        assertEquals(setOf("favourite"), prefs.getStringSet(FAVORITE_PREFS_NAME, null))
        assertTrue(main.isAlreadyRated())
        // Once ALREADY_RATED is set, a new activity resumed four times reports a resume_counter of
        // 0 and no longer counts towards the dialog.
        assertEquals(0, resumes(4).resume_counter)
    }

    @Test
    fun laterPutsTheRateDialogOffForNineteenResumes() {
        val main = resumes(4)
        press(DialogInterface.BUTTON_NEGATIVE)
        // Later sets the counter to -15 rather than 0. Counting up by one per resume, it takes
        // nineteen resumes to get from -15 back to 4, the count at which resumes(4) showed the
        // dialog.
        assertEquals(-15, main.resume_counter)
    }

    @Test
    fun adsLoadTheBannerAndPaceTheInterstitial() {
        val main = Robo.main()
        val banner = { main.findViewById<View>(R.id.main_screan_adview) }
        assertEquals(View.GONE, banner().visibility)
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_favorites
        shadowOf(main.mainLooper).idle()
        assertEquals(View.VISIBLE, banner().visibility)

        // canShowAds is false just after the slider opens.
        val slider = Robo.slider(Robo.catalogue().images, 0).get()
        assertFalse(slider.canShowAds())
        // The private field interstitialAdShowTime is set to 0 through reflection, because the
        // test has no other way to move it. That alone turns canShowAds true.
        ImageSliderActivity::class.java.getDeclaredField("interstitialAdShowTime").apply { isAccessible = true }.setLong(slider, 0L)
        assertTrue(slider.canShowAds())
        // the stand-in closes a shown ad at once, and closing starts the gap again
        slider.findViewById<View>(R.id.slider_item_favorite_btn).performClick()
        assertFalse(slider.canShowAds())
    }

    @Test
    fun theNotificationServiceTicksOnItsWorkerUntilDestroyed() {
        val intent = Intent(app, NotificationsIntentService::class.java)
        // A non-null result shows that the manifest declares the service for this intent.
        assertNotNull(app.packageManager.resolveService(intent, 0))
        val service = Robolectric.buildService(NotificationsIntentService::class.java, intent).create().startCommand(0, 1)
        // The log messages from tag MLOG are the only outward sign that the service started,
        // ticked and was destroyed.
        val logged = { message: String -> ShadowLog.getLogsForTag("MLOG").any { it.msg == message } }
        Robo.waitFor(8) { logged("Service started !") && logged("Service tick !") }
        // An IntentService names its worker thread "IntentService[" followed by the name given to
        // its constructor and "]", so this lookup finds the service's own worker.
        val worker = { Thread.getAllStackTraces().keys.any { it.name == "IntentService[com.veldetra.walls.onepiceNotificationsIntentService]" } }
        assertTrue(worker())
        service.destroy()
        assertTrue(logged("Service destroyed !"))
        // onDestroy makes the worker's looper quit, so the thread ends shortly afterwards. The
        // test waits up to five seconds for that.
        Robo.waitFor(5) { !worker() }
    }
}
