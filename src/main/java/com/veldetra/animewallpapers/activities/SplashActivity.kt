package com.veldetra.animewallpapers.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.veldetra.animewallpapers.R
import com.veldetra.animewallpapers.data.ImageDB
import com.veldetra.animewallpapers.data.mLog
import com.veldetra.animewallpapers.data.parseJsonData
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Collections
import java.util.concurrent.Future
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

class SplashActivity : AppCompatActivity() {

    var data : ImageDB = ImageDB()
    // The launch waits for the asset load, and a pause cancels the pending launch.
    private var assetLoad: Future<Unit>? = null
    private var launch: Future<Unit>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }

    override fun onResume() {
        super.onResume()

        //start Animation
        findViewById<LottieAnimationView>(R.id.animation_view).playAnimation()

        // Check Data from Cache
        val cacheJsonFile  = File(cacheDir.absolutePath + getString(R.string.data_file_name))
        // A cache file whose text fails to parse falls back to the bundled asset, so a corrupt
        // cache never leaves the splash without a source.
        if ( cacheJsonFile.isFile  ) {
            mLog( "Load Data from cache " )
            val success = readDataFromCache(cacheJsonFile)
            if( !success )
            readDataFromAsset()
        }
        else {
            mLog( "Load Data from assets " )
            readDataFromAsset()
        }

        // The list is shuffled in place, so MainActivity gets a different order on each launch.
        Collections.shuffle(data.images)
        launch = doAsync {
            // The splash is held for three seconds off the main thread, and until the asset load
            // is done; only the later launch and finish run on the UI thread.
            Thread.sleep(3000)
            assetLoad?.get()
            uiThread {
                startActivity<MainActivity>("data" to data)
                // Finishing removes the splash from the back stack, so Back from MainActivity does
                // not return here.
                finish()
            }
        }
    }

    // Read Data from Cache
    fun readDataFromCache(f:File) : Boolean {
        val str = InputStreamReader(FileInputStream(f)).use {
            it.readText()
        }
        val data = parseJsonData( str )
        if( data != null) {
            this.data = data
            return true
        }
        return  false
    }

    // Read data from Assets
    fun readDataFromAsset() {
        assetLoad = doAsync {
            val inputStream = application.assets.open(getString(R.string.data_file_name))
            val str = inputStream.bufferedReader().use { it.readText() }
            val _data = parseJsonData(str)
            if( _data != null ) {
                Collections.shuffle(_data.images)
                data =  _data
            }
            else {
                // Dialogs can only be shown from the main thread
                uiThread {
                    alert(getString(R.string.enable_to_fetch_server_data) ) {
                        positiveButton(android.R.string.ok) {

                        }
                    }.show()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Paused while hidden; onResume starts it and the launch again.
        findViewById<LottieAnimationView>(R.id.animation_view).pauseAnimation()
        launch?.cancel(true)
    }
}
