/*
 * A process-wide wrapper around Universal Image Loader, created on first request and initialised
 * with the default configuration for the application context.
 */
package com.ss.common

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.ss.berris.BerrisApp

class WrapImageLoader private constructor() {
    interface OnImageLoadCallback {
        fun onImageLoaded(bm: Bitmap)
        fun onFailed()
    }

    private val loader = ImageLoader.getInstance().apply { init(ImageLoaderConfiguration.createDefault(BerrisApp.app)) }

    /**
     * Completion and failure reach the callback; a cancelled load reaches neither, since
     * SimpleImageLoadingListener ignores cancellation.
     */
    fun loadImage(url: String, callback: OnImageLoadCallback) = loader.loadImage(url, object : SimpleImageLoadingListener() {
        override fun onLoadingComplete(uri: String?, view: View?, bm: Bitmap) = callback.onImageLoaded(bm)

        override fun onLoadingFailed(uri: String?, view: View?, reason: FailReason?) = callback.onFailed()
    })

    fun displayImage(url: String, imageView: ImageView) = loader.displayImage(url, imageView)

    companion object {
        // lazy makes the wrapper, and so the loader's init, run once, on the first getInstance
        // call.
        private val shared by lazy { WrapImageLoader() }

        fun getInstance() = shared
    }
}
