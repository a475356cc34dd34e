/*
 * Holds top-level helpers for setting a wallpaper, sharing or saving the image shown in an
 * ImageView, asking for runtime permissions, checking the network, encoding favorites as strings
 * and parsing image data from JSON with Gson. Wallpaper and save helpers report their outcome with
 * a Toast instead of throwing, while shareImage returns a Boolean. saveImageToGallery relies on
 * isPermissionGranted and requestPermission and, when the write permission is missing, only asks
 * for it, so the caller has to call it again once the permission is granted. imageToFav and
 * favToImage form a pair around the ";#" separator.
 */
package com.veldetra.animewallpapers.data

import android.Manifest
import android.app.Activity
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import android.widget.ImageView
import android.widget.Toast

import com.google.gson.Gson
import com.veldetra.animewallpapers.R

import java.io.File
import java.io.FileOutputStream

import org.jetbrains.anko.alert

val APP_ID= "com.veldetra.hunterwalpapers"
val FAVORITE_PREFS_NAME ="favorite_wallpapaers"
/**
 * Request code passed by saveImageToGallery; the activity's permission-result handler has to
 * compare against this same value.
 */
var PERMISSIONS_REQUEST_WRITE_EXTERNAL = 1



/**
 * Any failure from the wallpaper manager is caught and shown as a Toast, so callers get no error
 * back.
 */
fun setWallpaper(context: Context, resId: Int) {


        val wallPaperManager = WallpaperManager.getInstance(context.applicationContext)
        try {
        wallPaperManager.setResource(resId);
        Toast.makeText(context, "Image set as wallpaper successfully !", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        Toast.makeText(context, "Enable to set wallpaper !", Toast.LENGTH_SHORT).show()
        }


}

/**
 * Same flow as setWallpaper but for an in-memory bitmap, using the given context directly.
 */
fun setWallpaperFromBitmap(context: Context, bitmap: Bitmap) {

    try {
        val wallPaperManager = WallpaperManager.getInstance(context)
        wallPaperManager.setBitmap(bitmap)
        Toast.makeText(context, "Image set as wallpaper successfully !", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Enable to set wallpaper !", Toast.LENGTH_SHORT).show()
    }


}

/**
 * Returns true once the chooser has been launched and false on any exception, for example when the
 * view's drawable is not a BitmapDrawable.
 */
fun shareImage(context: Context, imageView: ImageView):Boolean {

    try {


        val bitmap = getImageViewBitmap(imageView)
        // Save this bitmap to a file.
        val cache = context.externalCacheDir
        // The fixed file name means each share overwrites the previous shared file.
        val sharefile = File(cache, "com.veldetra.onepiecewallpaper.jpeg")
        val out = FileOutputStream(sharefile)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        out.flush()
        out.close()
        // Made readable by every app so the receiving app can open it through the file Uri.
        sharefile.setReadable(true,false)

        // Now send it out to share
        val share = Intent(Intent.ACTION_SEND)
        // NEW_TASK allows starting the chooser when the context is not an activity.
        share.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sharefile))
        share.type = "image/jpeg"
        context.startActivity(Intent.createChooser(share, "Share image via"))
        return true


    } catch (e: Exception) {
        e.printStackTrace()
        return false
    }
}

/**
 * Throws when the drawable is null or not a BitmapDrawable; each caller in this file wraps it in a
 * try.
 */
private fun getImageViewBitmap(imageview: ImageView): Bitmap {
    return (imageview.drawable as BitmapDrawable).bitmap
}

fun isNetworkConnected(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Counts any active network as connected; its connection state is not checked.
    return cm.activeNetworkInfo != null
}


/**
 * Ends the current process at once, without finishing activities or running their lifecycle
 * callbacks.
 */
fun exit(){
    android.os.Process.killProcess(android.os.Process.myPid())
    System.exit(1)
}

fun saveImageToGallery(activity: Activity, image:ImageView){


    // Without the permission this call only starts the request and returns, so nothing is saved
    // until it is called again after the grant.
    if (!isPermissionGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
        requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                PERMISSIONS_REQUEST_WRITE_EXTERNAL,activity.resources.getString(R.string.request_write_external_explanation))
    }
    else{

        try {


            val drawable = image.drawable as BitmapDrawable
            val bitmap = drawable.bitmap


            val sdCard = Environment.getExternalStorageDirectory()
            // mkdirs does nothing if the folder already exists and its result is ignored; a folder
            // that can't be made surfaces as an exception from FileOutputStream below.
            val path= sdCard.absolutePath+"/com.veldetra.AnimeWallpapers"
            val dir = File(path)
            dir.mkdirs()
            // The millisecond timestamp gives each save its own file, so saves made in different
            // milliseconds never overwrite each other.
            val fileName ="onepiece_wallpaper_"+System.currentTimeMillis()+".jpg"

            val outFile = File(dir, fileName)

            val outStream = FileOutputStream(outFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
            outStream.flush()
            outStream.close()

            // Let the media scanner pick up the new file
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            intent.data = Uri.fromFile(outFile)
            activity.sendBroadcast(intent)

            Toast.makeText(activity,"Image saved successfully", Toast.LENGTH_SHORT).show()

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(activity,"Enable to save file ", Toast.LENGTH_SHORT).show()

        }
    }
}

fun isPermissionGranted(activity: Activity, permission: String): Boolean {
    return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
}


/**
 * The result arrives in the activity's permission-result callback with idRequest; the explanation
 * dialog appears only when the system asks for a rationale, and otherwise the request is made
 * directly.
 */
fun requestPermission(activity: Activity, permission: String, idRequest: Int,explanation: String=""){
    if (!isPermissionGranted(activity, permission))
    {

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
        {
            activity.alert(explanation) {
                positiveButton(android.R.string.ok) {
                    ActivityCompat.requestPermissions(activity, arrayOf(permission), idRequest)
                }
            }.show()

        }
        else
        {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), idRequest)
        }
    }

}

// Favorites are stored as "url;#url_hd;#description"; a missing HD url is stored empty
fun imageToFav( image: Image)= image.url+";#"+(image.url_hd ?: "")+";#"+image.description


/**
 * Reverses imageToFav: part 0 is the url, part 1 the HD url, part 2 the description; for example
 * "a;#;#cat" gives url "a", HD "" and description "cat". A string with fewer than three parts
 * throws, and a description containing ";#" comes back cut at that point.
 */
fun favToImage(s: String):Image{
    val tmp= s.split(";#")
    return Image(tmp[0],tmp[2],tmp[1])
}


/**
 * Writes to the debug log under the "MLOG" tag.
 */
fun mLog(m:String){
    Log.d("MLOG",m)
}

 /**
  * Returns null instead of throwing when the JSON can't be parsed into an ImageDB.
  */
 fun parseJsonData(json:String):ImageDB?{

    return try {
      Gson().fromJson(json,ImageDB::class.java)

    }catch (e:Exception){
        e.printStackTrace()

     null
    }


}
