package com.veldetra.animewallpapers.adapters

import android.content.Context
import android.content.SharedPreferences
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.veldetra.animewallpapers.R
import com.veldetra.animewallpapers.activities.ImageSliderActivity
import com.veldetra.animewallpapers.data.APP_ID
import com.veldetra.animewallpapers.data.FAVORITE_PREFS_NAME
import com.veldetra.animewallpapers.data.Image
import com.veldetra.animewallpapers.data.imageToFav
import com.veldetra.animewallpapers.fragments.GalleryFragment
import java.io.Serializable
import org.jetbrains.anko.startActivity

class GalleryAdapter(val context: Context, var data:ArrayList<Image> ) : RecyclerView.Adapter<GalleryAdapter.ViewHolder>() {

    // Hack to show two different Ads the same time
    private var adIndex = 0

    /*
    Type of View Holder
     */
    private val VIEW_TYPE_IMAGE = 1
    /**
     * The two AdViews built in init go to the first two ad holders; an AdView can have only one
     * holder, so each later ad holder gets one of its own.
     */
    private val VIEW_TYPE_ADS = 2

    // Positions where ads should be shown
    private var adsPositions = ArrayList<Int>()
    private var adViewsList:ArrayList<AdView> = ArrayList()

    private var prefs: SharedPreferences = context.getSharedPreferences(APP_ID, Context.MODE_PRIVATE)

    private val images = ArrayList<Image>()

    init {
        setUpAdsPositions()
        adViewsList.add( createAdView() )
        adViewsList.add( createAdView() )
    }

    /**
     * Every slot after NUMBER_OF_ITEM_BEFORE_ADS images becomes an ad. With N=3 and 8 images, ads
     * go at 3 and 7. The displaced images (data[3], data[7]) are appended, giving 10 items. Empty
     * data yields no ads.
     */
    private fun setUpAdsPositions() {
        var count = 0
        for( pos in 0..data.size-1) {
            if( count == GalleryFragment.NUMBER_OF_ITEM_BEFORE_ADS ) {
                // An empty placeholder holds the ad slot, so adapter positions stay aligned with
                // adsPositions.
                images.add(Image("", "",""))
                count = 0
                adsPositions.add(pos)
            }
            else {
                count++
                images.add(data.get(pos))
            }
        }

        for(pos in adsPositions) {
            // Displaced images are appended; their indexes are at least data.size, so they never
            // hit an ad position.
            images.add(data.get(pos))
        }

    }

    /*
    Create View Holder Base on View Type: Either Image or Advertisment
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val itemView: View
        if ( viewType == VIEW_TYPE_ADS ) {
            // Retorn True ads
            adIndex++
            // adIndex 1 takes the view at index 1, adIndex 2 the one at index 0.
            itemView = if (adIndex <= adViewsList.size) adViewsList.get(adIndex%2) else createAdView()
        }
        else
            itemView =LayoutInflater.from(parent?.context).inflate(R.layout.gallery_images_item, parent, false)
        return ViewHolder(itemView, viewType)
    }

    // Create Google Ad View
    fun createAdView(flag:Int=0) : AdView {
        // Create Ad View
        val mAdView = AdView(context)
        mAdView.setAdSize(AdSize.MEDIUM_RECTANGLE)
        mAdView.adUnitId = context.getString(R.string.gallery_banner_ad_unit_id)
        val scale = context.resources.displayMetrics.density
        // MEDIUM_RECTANGLE height is in dp; at density 2.0, 250dp becomes 500px.
        val adHeight = Math.round(AdSize.MEDIUM_RECTANGLE.getHeight() * scale)
        val layoutParams = AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT,
            adHeight
        )
        mAdView.layoutParams = layoutParams
        // Load new Ad
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        return mAdView
    }

    override fun getItemCount(): Int {
        return images.size
    }

    /*
    Bind data with ViewHolder
     */
    override fun onBindViewHolder(holder: GalleryAdapter.ViewHolder?, position: Int) {
        // Ad holders need no binding, since their AdView requested its ad when created.
        if (holder?.viewType == VIEW_TYPE_IMAGE)
            setUpImageView(holder!!, position)
    }

    fun setUpImageView(holder: ViewHolder, position: Int) {
        val image = images.get(position)
        holder.description?.setText("Wallpaper ")

        if( isFavorite( image ) )
            holder.image_fav?.setImageResource(R.drawable.ic_favorite_on)
        else
            holder.image_fav?.setImageResource(R.drawable.ic_favorite_border_white_24dp)

        Glide.with(context)
            .load(image.url)
            .apply(RequestOptions().placeholder(R.drawable.empty_image))
            .into(holder.image!!)

        holder.image?.setOnClickListener {
            context.startActivity<ImageSliderActivity>(
                "url" to image.url,
                "position" to setUpPosition( position ),
                "images" to setUpData() as Serializable )
        }
    }

    fun isFavorite(image:Image) : Boolean {
        // With no saved favourites, the empty default set makes every image non-favourite.
        val favs = prefs.getStringSet(FAVORITE_PREFS_NAME, LinkedHashSet<String>() )
        return favs.contains(imageToFav(image))
    }

    /*
    Map an adapter position to the position in the list without ads,
    by subtracting the ad slots placed before it
     */
    fun setUpPosition(position: Int) : Int {
        // With ads at 3 and 7, adapter position 5 maps to 4. That matches the index in setUpData's
        // list, which drops the placeholders.
        val destination = adsPositions.filter { it < position }
        return position - destination.size
    }

    fun setUpData(): List<Image> {
        // Ad placeholders have an empty url, so this keeps only real images, with or without an HD
        // url.
        return images.filter { it.url.length != 0 }
    }

    override fun getItemViewType(position: Int): Int {
        if( adsPositions.contains(position) )
            return VIEW_TYPE_ADS
        else
            return VIEW_TYPE_IMAGE
    }

    /*
    ### ViewHodler Data ###
     */

    inner class ViewHolder(view: View, viewType:Int) : RecyclerView.ViewHolder(view) {
        var image:ImageView? = null
        var description:TextView? = null
        var image_fav:ImageView? = null
        val viewType = viewType
        init {
            // Ad holders leave these fields null, which is why binding checks viewType first.
            if( this.viewType == VIEW_TYPE_IMAGE) {
                image = view.findViewById(R.id.gallery_image)
                description = view.findViewById(R.id.wallpaper_desc)
                image_fav = view.findViewById((R.id.gallery_image_fav))
            }
        }
    }
}
