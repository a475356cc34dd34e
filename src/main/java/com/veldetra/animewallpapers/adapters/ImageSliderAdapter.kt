/*
 * Supplies the pages of a pager, one inflated page per Image in the list, each showing that image
 * loaded with Glide. instantiateItem builds the page, picks the image's address, starts the load
 * through loadImage and adds the page to the container. An ImageLoaderListener created for each
 * load switches the page between its loading, failed (retry button) and loaded states. Tapping the
 * image calls back into the hosting ImageSliderActivity, so the adapter's context must be that
 * activity. destroyItem and isViewFromObject work on the same page view that instantiateItem
 * returns.
 */
package com.veldetra.animewallpapers.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.constraint.ConstraintLayout
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.veldetra.animewallpapers.R
import com.veldetra.animewallpapers.activities.ImageSliderActivity
import com.veldetra.animewallpapers.data.Image

class ImageSliderAdapter(private  val context: Context,private  val images :ArrayList<Image>):PagerAdapter(){



    override fun isViewFromObject(view: View, o: Any): Boolean {
        // The object handed back by instantiateItem is the page view itself, so a reference
        // comparison matches them; the cast throws if the object is not a ConstraintLayout, so the
        // page layout's root has to be one.
        return  view== o as ConstraintLayout
    }

    override fun getCount(): Int {
        return  images.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.image_slider_item,container,false)

        view.tag=position

        val image_view = view.findViewById<ImageView>(R.id.slider_item_image)
        val try_agin_btn = view.findViewById<Button>(R.id.try_agin_btn)

        // Prefer the HD url when one is available
        var url=images.get(position).url
        val hd= images.get(position).url_hd

        // Null and empty HD values both keep the normal url; for example url_hd "" falls through
        // to url.
        if (hd!=null&&hd.length>0){
            url=hd
        }


       loadImage(url,view)


        // Retry reuses the url picked above, so a page that chose its HD address retries the HD
        // address.
        try_agin_btn.setOnClickListener {
            loadImage(url,view)
        }


        image_view.setOnClickListener{
            // This cast throws a ClassCastException if the adapter was built with any other kind
            // of Context.
            val activity= context as ImageSliderActivity
            activity.toggleOptionsBtn()

        }

        // The pager expects the page to be attached to the container before instantiateItem
        // returns it.
        container.addView(view)
        return view
    }


    /**
     * Resets the page to its loading state and then starts the request, so the first load and
     * every retry begin the same way.
     */
    fun loadImage(url:String,container: View){

        val image_view = container.findViewById<ImageView>(R.id.slider_item_image)
        val progress_bar = container.findViewById<ProgressBar>(R.id.slider_item_progress_bar)
        val try_agin_btn = container.findViewById<Button>(R.id.try_agin_btn)



        progress_bar.visibility= View.VISIBLE
        try_agin_btn.visibility=View.GONE

        // The timeout is in milliseconds (15 seconds); the placeholder is shown until the listener
        // reports success or failure.
        Glide.with(context).load(url)
            .listener(ImageLoaderListener(container))
            .apply(RequestOptions().timeout(15000).placeholder(R.drawable.empty_image))
            .into(image_view)


    }

    /**
     * The page's views are looked up once, when the listener is created for a load.
     */
    inner class ImageLoaderListener(val container: View):RequestListener<Drawable>{

        var image_view: ImageView = container.findViewById<ImageView>(R.id.slider_item_image)
        var progress_bar: ProgressBar = container.findViewById<ProgressBar>(R.id.slider_item_progress_bar)
        var  try_agin_btn: Button = container.findViewById<Button>(R.id.try_agin_btn)

        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
            progress_bar.visibility = View.GONE
            try_agin_btn.visibility= View.VISIBLE

            // Returning false lets Glide go on with its default failure handling on the target.
            return  false
        }

        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            // FIT_XY stretches the image to fill the view, ignoring its aspect ratio; it is set
            // only on success, so the placeholder keeps the layout's scale type.
            image_view.scaleType= ImageView.ScaleType.FIT_XY
            progress_bar.visibility = View.GONE
            try_agin_btn.visibility= View.GONE
            return false
        }

    }


    override fun destroyItem(container: ViewGroup, position: Int, o: Any) {
        container.removeView(o as ConstraintLayout)
    }

}
