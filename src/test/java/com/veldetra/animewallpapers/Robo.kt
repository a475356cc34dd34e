package com.veldetra.animewallpapers

import android.content.Intent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.os.Looper
import com.bumptech.glide.Glide
import com.veldetra.animewallpapers.activities.ImageSliderActivity
import com.veldetra.animewallpapers.activities.MainActivity
import com.veldetra.animewallpapers.data.Image
import com.veldetra.animewallpapers.data.ImageDB
import com.veldetra.animewallpapers.data.parseJsonData
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/** Test helpers: the catalogue as the splash reads it, and the activities as the app starts them. */
object Robo {
    fun catalogue(): ImageDB {
        val app = RuntimeEnvironment.getApplication()
        return parseJsonData(app.assets.open(app.getString(R.string.data_file_name)).bufferedReader().readText())!!
    }

    /** The cache file that the splash reads and the sync writes the catalogue to. */
    fun cacheFile(): File {
        val app = RuntimeEnvironment.getApplication()
        return File(app.cacheDir.absolutePath + app.getString(R.string.data_file_name))
    }

    fun main(data: ImageDB = catalogue()): MainActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("data", data)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** A fresh Glide as well: a load left unfinished by an earlier test would hold up this one's. */
    fun slider(images: ArrayList<Image>, position: Int): ActivityController<ImageSliderActivity> {
        Glide.tearDown()
        return Robolectric.buildActivity(
            ImageSliderActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ImageSliderActivity::class.java)
                .putExtra("images", images).putExtra("position", position)
        ).setup()
    }

    /** Runs a view's animation to its end, as frames drawn over the next second would. */
    fun finishAnimation(view: View) {
        val animation = view.animation
        repeat(2) {
            animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), Transformation())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
    }

    /** Runs the main looper, letting background work (Glide, doAsync, timers) come back, until done holds. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }
}
