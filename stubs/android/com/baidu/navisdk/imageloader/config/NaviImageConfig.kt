// Stand-in for the Baidu navigation SDK's image-load request settings.
package com.baidu.navisdk.imageloader.config

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.baidu.navisdk.api.common.imageloader.IBNImageLoader

class ImageConfig(val context: Context) {
    var source: Any? = null
    var placeHolderDrawable: Drawable? = null
    var placeHolderResId = 0
    var errorDrawable: Drawable? = null
    var errorResId = 0
    var width = 0
    var height = 0
    var isMemoryCache = true
    var isAsBitmap = false
    var isGif = false
    var targetView: ImageView? = null
    var imageLoaderGifTarget: IBNImageLoader.CustomTarget<IBNImageLoader.GifDrawableWrapper>? = null
    var imageLoaderBitmapTarget: IBNImageLoader.BitmapTarget? = null
    var imageLoaderDrawableTarget: IBNImageLoader.CustomTarget<Drawable>? = null
}
