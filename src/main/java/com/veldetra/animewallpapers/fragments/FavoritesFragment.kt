/*
 * Shows the user's saved favorites in a three-column grid under a banner ad, rebuilding the list
 * on every resume. onResume calls setUp, which loads the ad, refills the list from the favorites
 * string set in shared preferences, and hands that list to a new GalleryAdapter on the recycler.
 * It also writes the ad interval held in GalleryFragment's companion object, so that value is
 * whatever the last setUp in either fragment stored.
 */
package com.veldetra.animewallpapers.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdRequest
import com.veldetra.animewallpapers.R
import com.veldetra.animewallpapers.adapters.GalleryAdapter
import com.veldetra.animewallpapers.data.APP_ID
import com.veldetra.animewallpapers.data.FAVORITE_PREFS_NAME
import com.veldetra.animewallpapers.data.Image
import com.veldetra.animewallpapers.data.favToImage
import kotlinx.android.synthetic.main.gallery_fragment.*
import org.jetbrains.anko.support.v4.alert

class FavoritesFragment : Fragment() {
    /**
     * Owned list that loadFavoriteData refills in place; the adapter is given this same list
     * instance.
     */
    private val data = ArrayList<Image>()
    lateinit var adapter: GalleryAdapter
    private lateinit var prefs: SharedPreferences


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.gallery_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }

    override fun onResume() {
        super.onResume()
        // Running the full setup on each resume picks up favorites that were added or removed on
        // other screens.
        setUp()
    }

    fun setUp(){
        loadAd()
        loadFavoriteData()
        val layoutManager = GridLayoutManager(context,3)
        // Favorites show no ad slots
        GalleryFragment.NUMBER_OF_ITEM_BEFORE_ADS = 99999999

        // Built after loadFavoriteData so the adapter starts from the freshly loaded favorites.
        adapter = GalleryAdapter(context!!,data)

        gallery_recycler.apply { setLayoutManager(layoutManager) }

        gallery_recycler.apply {
            adapter = this@FavoritesFragment.adapter
        }
    }
    fun loadFavoriteData(){
        prefs = context!!.getSharedPreferences(APP_ID,Context.MODE_PRIVATE)
        val tempFav : MutableSet<String> = prefs.getStringSet(FAVORITE_PREFS_NAME,mutableSetOf())

        // Clearing first stops repeated resumes from stacking duplicate entries onto the list.
        data.clear()
        // Each stored string becomes one Image through favToImage, in the set's iteration order
        // rather than the order the favorites were saved.
        tempFav.forEach {
            data.add(favToImage(it))
        }

        // An empty set still leaves an empty grid behind; the dialog only tells the user why it is
        // empty.
        if (data.size == 0){
            alert(getString(R.string.no_favorite_found)){
                positiveButton(android.R.string.ok) {}
            }.show()
        }

    }

    fun loadAd(){
        main_screan_adview.visibility = View.VISIBLE
        val adRequest = AdRequest.Builder().build()
        main_screan_adview.loadAd(adRequest)

    }
}
