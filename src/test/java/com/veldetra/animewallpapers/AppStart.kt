/*
 * Runs the app's real start path, from the splash to the home grid, and checks that the grid gets
 * the bundled catalogue. Other tests reuse its launch() to start MainActivity the way the splash
 * would.
 */
package com.veldetra.animewallpapers

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import com.veldetra.animewallpapers.activities.MainActivity
import com.veldetra.animewallpapers.activities.SplashActivity
import com.veldetra.animewallpapers.adapters.GalleryAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, doing its host's part: launches SplashActivity, lets the splash finish, opens
 * the MainActivity it asks for and prints the images of the home grid.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun splashLeadsToTheHomeGrid() {
        val main = launch()
        val grid = main.findViewById<RecyclerView>(R.id.gallery_recycler)
        val adapter = grid.adapter as GalleryAdapter
        // itemCount also counts the ad cell, so it prints one more than the number of images.
        println("Home grid: ${adapter.itemCount} cells")
        adapter.setUpData().forEach { println("  ${it.description}  ${it.url}") }
        // setUpData gives the images alone, without the ad cell, and holds the 24 entries of the
        // bundled catalogue.
        assertEquals(24, adapter.setUpData().size)
    }

    companion object {
        /**
         * Polls up to 100 times, sleeping 100 ms and running the main looper each time, so about
         * ten seconds in all, until the splash has started an activity. That intent is then handed
         * to MainActivity, so it receives the extras the splash put in it.
         */
        fun launch(): MainActivity {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            var next: Intent? = null
            for (i in 0 until 100) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
                // While the splash has started nothing, continue skips the break and the loop
                // polls again.
                next = shadowOf(splash).nextStartedActivity ?: continue
                break
            }
            return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        }
    }
}
