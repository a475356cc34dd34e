/*
 * This activity switches between gallery, recent and favorites screens from a bottom navigation
 * bar, showing each in one fragment container, and holds an ImageDB taken from the launching
 * intent. On creation it sets up the views, then downloads the data file from Firebase Storage and
 * writes it to the cache directory on a background thread. The sync menu action later reads that
 * cached file back, parses it into data and rebuilds the gallery or recent screen. Separately, a
 * resume counter and a preference flag decide when a rate prompt appears.
 */
package com.veldetra.animewallpapers.activities

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout

import com.google.android.gms.ads.MobileAds
import com.google.firebase.storage.FirebaseStorage
import com.veldetra.animewallpapers.R
import com.veldetra.animewallpapers.data.APP_ID
import com.veldetra.animewallpapers.data.ImageDB
import com.veldetra.animewallpapers.data.isNetworkConnected
import com.veldetra.animewallpapers.data.mLog
import com.veldetra.animewallpapers.data.parseJsonData
import com.veldetra.animewallpapers.fragments.FavoritesFragment
import com.veldetra.animewallpapers.fragments.GalleryFragment

import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter

import org.jetbrains.anko.alert
import org.jetbrains.anko.browse
import org.jetbrains.anko.customView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.horizontalGravity
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.share
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

class MainActivity : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * Records which tab is showing so updateData can rebuild the same screen; FAVORITE is left
     * untouched on sync.
     */
    enum class SELECTED_FRAGMENT { GALLERY, RECENT, FAVORITE }

    /**
     * Set from the intent extras in setUp and replaced only after a cached file parses
     * successfully; as lateinit, reading it before setUp throws.
     */
    lateinit var data: ImageDB
    lateinit var currentFragment: Fragment
    var selected_fragment : SELECTED_FRAGMENT = SELECTED_FRAGMENT.GALLERY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setUp()
        loadServerData()
    }

    /**
     * Counts resumes only while the rated flag is unset and lives in this instance, so it restarts
     * at 0 whenever the activity is recreated.
     */
    var resume_counter = 0
    override fun onResume() {
        super.onResume()
        if(!isAlreadyRated()){
            // The prompt fires only when the count equals 4 exactly; after that it keeps rising
            // (5, 6, ...) and never shows again in this instance unless "Later" resets it.
            resume_counter ++
            if(resume_counter == 4) {
                showRateAsDialog()
            } // else do nothing
        }
    }

    /**
     * Builds a dialog with a message and five star images; "Rate now" opens the rate link and
     * stores the flag that stops onResume from counting.
     */
    fun showRateAsDialog(){
        alert {
            title = getString(R.string.rate_us_alert_title)
            customView {
                linearLayout {
                    gravity = Gravity.CENTER
                    orientation = LinearLayout.VERTICAL
                    linearLayout {
                        setPadding(20, 20, 20, 20)
                        textView(getString(R.string.rate_us_message)) {
                            textColor = Color.parseColor("#000000")
                            textSize = 16f
                        }
                    }

                    linearLayout {
                        horizontalGravity = Gravity.CENTER
                        // The stars are plain images with no click handling.
                        for(i in 1..5) {
                            imageView {
                                setImageResource(R.drawable.ic_star_black_36dp)
                            }
                        }
                    }
                }
            }
            positiveButton(getString(R.string.rate_now)) {
                browse(getString(R.string.rate_us_link))
                setAlreadyRated()
            }
            negativeButton(getString(R.string.later)) {
                // From -15 the counter needs 19 more resumes to reach 4 again before the prompt
                // reappears.
                resume_counter = -15
            }
        }.show()
    }

    /**
     * A missing key reads as null, so this is false until setAlreadyRated has stored "YES".
     */
    fun isAlreadyRated() =
        getSharedPreferences(APP_ID, Context.MODE_PRIVATE).
            getString("ALREADY_RATED", null)=="YES"

    /**
     * commit writes synchronously on the calling thread, and its success result is ignored.
     */
    fun setAlreadyRated(){
        getSharedPreferences(APP_ID, Context.MODE_PRIVATE).
            edit().putString("ALREADY_RATED", "YES").commit()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_activity_actions, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item matches no id and falls to the else branch; home finishes the activity and
        // returns false, while every other action runs first and then defers to super.
        return when(item?.itemId){
            // Sync does not download anything; it only reloads whatever the last successful
            // download left in the cache.
            R.id.options_sync -> { updateData(); super.onOptionsItemSelected(item) }
            R.id.options_rate_us -> { browse(getString(R.string.rate_us_link), false); super.onOptionsItemSelected(item) }
            R.id.options_apps -> { browse("https://play.google.com/store/apps/developer?id=Example+Developer", false); super.onOptionsItemSelected(item) }
            R.id.options_share -> { share(getString(R.string.share_link)); super.onOptionsItemSelected(item) }
            android.R.id.home -> { finish(); false }
            else -> { super.onOptionsItemSelected(item) }
        }
    }

    /**
     * Refreshes only when the cache was read and parsed; each refresh swaps in a new fragment
     * instance.
     */
    fun updateData() {
        if(readDataFromCache()){
            when(selected_fragment){
                SELECTED_FRAGMENT.GALLERY -> {
                    currentFragment = GalleryFragment()
                    startFragment(currentFragment, "")
                }
                SELECTED_FRAGMENT.RECENT -> {
                    currentFragment = GalleryFragment()
                    // The recent screen uses the same fragment class as the gallery and differs
                    // only by this tag.
                    startFragment(currentFragment, "RECENT_ONLY_TAG")
                }
                SELECTED_FRAGMENT.FAVORITE -> {}
            }
        }
    }

    fun readDataFromCache() : Boolean {
        // This path must match writeDataToCache character for character, or the read misses the
        // written file.
        val s = cacheDir.absolutePath + getString(R.string.data_file_name)
        val f = File(s)
        // Nothing has been fetched and cached yet: the data is kept and nothing is refreshed.
        if (!f.isFile) return false
        // A read error here is not caught and propagates up through updateData to the menu
        // handler.
        val json_str = InputStreamReader(FileInputStream(f)).use { it.readText() }
        val parsed = parseJsonData(json_str)
        // On a null parse the previous data is kept, and false tells updateData to leave the
        // screen as it is.
        return if (parsed != null) {
            data = parsed
            true
        }else{
            false
        }
    }

    /**
     * The callback ignores the downloaded text, so the cache write is the only lasting effect.
     */
    fun loadServerData(){
        loadFirebaseConfigFile {
            // do nothing
        }
    }

    /**
     * The !! and the cast throw if the extras are missing or hold no ImageDB. The tab is selected
     * before the listener is attached, so no navigation callback fires, and the gallery is started
     * explicitly instead.
     */
    fun setUp() {
        MobileAds.initialize(this, getString(R.string.ads_app_id))
        data = intent.extras!!.get("data") as ImageDB
        findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_home
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(this)
        currentFragment = GalleryFragment()
        startFragment(currentFragment)
    }

    /**
     * Every selection builds a fresh fragment, even for the tab already showing; returning true
     * marks the item selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.navigation_home -> {
                selected_fragment = SELECTED_FRAGMENT.GALLERY
                currentFragment = GalleryFragment()
                startFragment(currentFragment)
            }
            R.id.navigation_recent -> {
                selected_fragment = SELECTED_FRAGMENT.RECENT
                currentFragment = GalleryFragment()
                startFragment(currentFragment, "RECENT_ONLY_TAG")
            }

            R.id.navigation_favorites -> {
                selected_fragment = SELECTED_FRAGMENT.FAVORITE
                currentFragment = FavoritesFragment()
                startFragment(currentFragment)
            }

        }
        return true
    }

    /**
     * replace removes whatever the container held before adding this fragment under the given tag.
     */
    fun startFragment(fragment : Fragment, tag: String = ""){
        supportFragmentManager.beginTransaction().
            replace(R.id.fragments_container, fragment, tag).commit()
    }

    /**
     * When offline or on a failed download it shows a retry dialog, and retrying calls back here
     * with the same callback, so attempts repeat until one succeeds or the user cancels.
     */
    fun loadFirebaseConfigFile(callback: (String) -> Unit) {
        if (!isNetworkConnected(this)) {
            val message = getString(R.string.no_internet_access_title)
            showRetryMessage(message, callback)
        } else {
            try {
              val mStorage = FirebaseStorage.getInstance()
                // Long.MAX_VALUE as the size limit means the whole file is accepted whatever its
                // length.
                mStorage.reference.child(getString(R.string.data_file_name)).
                        getBytes(Long.MAX_VALUE).addOnCompleteListener {

                        }.addOnSuccessListener {
                            mLog(it.toString())

                            // Both the write and the callback run off the main thread, so a
                            // callback that touched views would do so from a background thread.
                            doAsync {
                                writeDataToCache(it.toString(Charsets.UTF_8))
                                callback(it.toString(Charsets.UTF_8))
                            }
                        }.addOnFailureListener {
                            it.printStackTrace()
                            val message = getString(R.string.cant_connect_to_server)
                            showRetryMessage(message, callback)
                        }
            } catch (e: Exception) {
                // Only errors thrown while building the request arrive here; download failures go
                // to the failure listener.
                e.printStackTrace()
            }
        }
    }

    fun showRetryMessage(message: String, callback: (String) -> Unit) {
        alert(message, getString(R.string.alert_title))
        {
            positiveButton(R.string.try_again) {
                loadFirebaseConfigFile(callback)
            }
            // Cancel just closes the dialog, leaving the intent or cached data in use.
            negativeButton(R.string.cancel_btn) {

            }
        }.show()
    }

    /**
     * Each write replaces the file's contents. It uses the platform default charset, as the read
     * in readDataFromCache does, so the two match. Errors are only printed, and the caller is
     * never told whether the write failed.
     */
    fun writeDataToCache(data: String) {
        try {
            val s = cacheDir.absolutePath + getString(R.string.data_file_name)
            val cache_json_file = File(s)
            OutputStreamWriter(cache_json_file.outputStream()).use {
                it.write(data)
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

}
