/*
 * Shows either the daily images or the full image list of the hosting MainActivity in a
 * three-column grid, chosen by the fragment's tag, and marks periodic positions as full-width ad
 * slots. setUp runs once the activity exists. It picks the source list and ad interval, installs
 * the adapter, then fills adsPositions. The span lookup reads adsPositions when the grid lays out
 * its rows.
 */
package com.veldetra.animewallpapers.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.veldetra.animewallpapers.R
import com.veldetra.animewallpapers.activities.MainActivity
import com.veldetra.animewallpapers.adapters.GalleryAdapter
import com.veldetra.animewallpapers.data.ImageDB
import kotlinx.android.synthetic.main.gallery_fragment.*

/**
 * A Fragment that shows the images of the activity's ImageDB in a grid,
 * with full-width ad slots at regular intervals
 */
class GalleryFragment : Fragment() {
    lateinit var data : ImageDB
    lateinit var adapter: GalleryAdapter
    val adsPositions = ArrayList<Int>()

    companion object {
        // Shared by every instance. Both GalleryFragment and FavoritesFragment overwrite it during
        // setUp, so the last caller's value wins.
        var NUMBER_OF_ITEM_BEFORE_ADS = 30
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.gallery_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUp()
    }


    fun setUp(){
        val layoutManager = GridLayoutManager(context,3)
        layoutManager.spanSizeLookup = GalleySpanCountManager()
        data = (activity as MainActivity).data

        // Any tag other than RECENT_ONLY_TAG selects the full list. That includes a missing tag,
        // which toString turns into "null".
        var dataSource = when(this.tag.toString()){
            "RECENT_ONLY_TAG" ->{
                NUMBER_OF_ITEM_BEFORE_ADS = 9
                data.daily
            } else -> {
                NUMBER_OF_ITEM_BEFORE_ADS = 21
                data.images
            }
        }
        adapter = GalleryAdapter(context!!,dataSource)

        gallery_recycler.apply { setLayoutManager(layoutManager) }

        gallery_recycler.apply {
            adapter = this@GalleryFragment.adapter
        }

        // Mark every position that follows NUMBER_OF_ITEM_BEFORE_ADS regular items as an ad slot
        var count = 0

        // Trace with an interval of 9: indices 0 to 8 raise count to 9, so index 9 becomes an ad
        // and count resets. Indices 10 to 18 raise it again, giving ads at 9, 19 and 29, so every
        // tenth index is an ad.
        for ((i, _) in dataSource.withIndex()){
            if (count == NUMBER_OF_ITEM_BEFORE_ADS) {
                adsPositions.add(i)
                count = 0
            }else{
                count+=1
            }
        }
    }
    inner class GalleySpanCountManager : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // Ad slots take all three columns so each sits on its own row; every other position
            // takes a single cell.
            return if(adsPositions.contains(position)) {
                3
            } else {
                1
            }
        }
    }

}
