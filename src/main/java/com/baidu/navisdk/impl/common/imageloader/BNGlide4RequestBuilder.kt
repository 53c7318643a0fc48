/*
 * Records image-loading settings through chained calls and only turns them into Glide 4 requests
 * when an into, submit or downloadOnly method runs. Each setter writes a private field and returns
 * the same builder. Each terminal call asks buildOptions for a fresh RequestOptions and asks
 * requireLoadSource for the model, then runs a drawable, bitmap or GIF request as the asGif and
 * asBitmap flags decide. Listener wrappers pass Glide's results to the caller's RequestCallback,
 * and the callback's boolean tells Glide whether the caller has handled the result. Settings are
 * read when the terminal call builds its options, so they must be made before it.
 */
package com.baidu.navisdk.impl.common.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.baidu.navisdk.api.common.imageloader.IBNImageLoader
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.nio.ByteBuffer

/**
 * BNGlide4RequestBuilder - Glide 4.x 实现
 */
class BNGlide4RequestBuilder(private val context: Context) : IBNImageLoader.RequestBuilder {

    /**
     * Only values above 0 are applied. A positive value also raises the priority in
     * intoGifDrawableTarget and makes the ImageView paths attach a listener even without a
     * callback. 0 leaves the GIF's own loop count in place.
     */
    private var gifLoop: Int = 0

    /**
     * Kept in the order added. Only buildOptions reads this list, and it maps rounded-corner and
     * circle-crop entries to Glide transformations.
     */
    private val transformations: MutableList<IBNImageLoader.ImageTransformation> = ArrayList()
    /**
     * centerCrop and fitCenter each clear the other flag, so at most one scale mode reaches
     * buildOptions.
     */
    private var centerCropEnabled: Boolean = false
    private var fitCenterEnabled: Boolean = false
    /**
     * Sent to Glide only when both values are positive.
     */
    private var overrideW: Int = 0
    private var overrideH: Int = 0
    private var memoryCacheSkip: Boolean = false
    /**
     * Integer code mapped by toGlideDiskStrategy. The default 4 falls into its else branch and
     * gives AUTOMATIC.
     */
    private var strategy: Int = 4
    private var dontAnimateEnabled: Boolean = false
    private var dontTransformEnabled: Boolean = false
    /**
     * asGif and asBitmap clear each other, so these two flags are never both true. When both are
     * false, requests load a plain Drawable.
     */
    private var gifMode: Boolean = false
    private var bitmapMode: Boolean = false
    /**
     * Used by into(ImageView), and also when a null callback is passed to the two-argument into.
     */
    private var requestCallback: IBNImageLoader.RequestCallback? = null

    /**
     * Only one of these is used per request, chosen by requireLoadSource. Each load overload sets
     * only its own field and does not clear the others.
     */
    private var loadString: String? = null
    private var loadUri: Uri? = null
    private var loadFile: File? = null
    private var loadResourceId: Int? = null

    /**
     * A value of 0 counts as unset, and buildOptions skips it.
     */
    private var placeholderResId: Int = 0
    private var errorResId: Int = 0
    private var fallbackResId: Int = 0

    /**
     * buildOptions applies a non-null drawable after the matching resource id, so the drawable is
     * the later setting when both are given.
     */
    private var placeholderDrawable: Drawable? = null
    private var errorDrawable: Drawable? = null
    private var fallbackDrawable: Drawable? = null

    override fun load(url: String?): IBNImageLoader.RequestBuilder {
        loadString = url
        return this
    }

    override fun load(uri: Uri?): IBNImageLoader.RequestBuilder {
        loadUri = uri
        return this
    }

    override fun load(file: File?): IBNImageLoader.RequestBuilder {
        loadFile = file
        return this
    }

    /**
     * The id is boxed into a nullable field, so even an id of 0 counts as a source and is passed
     * to Glide.
     */
    override fun load(resourceId: Int): IBNImageLoader.RequestBuilder {
        loadResourceId = resourceId
        return this
    }

    override fun placeholder(placeholder: Int): IBNImageLoader.RequestBuilder {
        placeholderResId = placeholder
        return this
    }

    override fun placeholder(placeholder: Drawable?): IBNImageLoader.RequestBuilder {
        placeholderDrawable = placeholder
        return this
    }

    override fun error(error: Int): IBNImageLoader.RequestBuilder {
        errorResId = error
        return this
    }

    override fun error(error: Drawable?): IBNImageLoader.RequestBuilder {
        errorDrawable = error
        return this
    }

    override fun fallback(fallback: Int): IBNImageLoader.RequestBuilder {
        fallbackResId = fallback
        return this
    }

    override fun fallback(fallback: Drawable?): IBNImageLoader.RequestBuilder {
        fallbackDrawable = fallback
        return this
    }

    override fun diskCacheStrategy(strategy: Int): IBNImageLoader.RequestBuilder {
        this.strategy = strategy
        return this
    }

    override fun centerCrop(): IBNImageLoader.RequestBuilder {
        centerCropEnabled = true
        fitCenterEnabled = false
        return this
    }

    override fun fitCenter(): IBNImageLoader.RequestBuilder {
        fitCenterEnabled = true
        centerCropEnabled = false
        return this
    }

    override fun override(width: Int, height: Int): IBNImageLoader.RequestBuilder {
        overrideW = width
        overrideH = height
        return this
    }

    override fun skipMemoryCache(skip: Boolean): IBNImageLoader.RequestBuilder {
        memoryCacheSkip = skip
        return this
    }

    override fun asBitmap(): IBNImageLoader.RequestBuilder {
        bitmapMode = true
        gifMode = false
        return this
    }

    override fun asGif(): IBNImageLoader.RequestBuilder {
        gifMode = true
        bitmapMode = false
        return this
    }

    /**
     * Entries accumulate, and duplicates are kept. Each recognised entry becomes its own Glide
     * transformation.
     */
    override fun transform(transformation: IBNImageLoader.ImageTransformation): IBNImageLoader.RequestBuilder {
        transformations.add(transformation)
        return this
    }

    override fun gifLoopCount(loopCount: Int): IBNImageLoader.RequestBuilder {
        gifLoop = loopCount
        return this
    }

    override fun dontAnimate(): IBNImageLoader.RequestBuilder {
        dontAnimateEnabled = true
        return this
    }

    override fun dontTransform(): IBNImageLoader.RequestBuilder {
        dontTransformEnabled = true
        return this
    }

    override fun listener(callback: IBNImageLoader.RequestCallback?): IBNImageLoader.RequestBuilder {
        requestCallback = callback
        return this
    }

    /**
     * Clears the Glide request attached to the view through this context's RequestManager. No
     * builder setting is read.
     */
    override fun clear(view: View) {
        Glide.with(context).clear(view)
    }

    /**
     * Uses whatever callback was registered with listener(), which may be null.
     */
    override fun into(imageView: ImageView) {
        executeInto(imageView, requestCallback)
    }

    override fun into(imageView: ImageView, callback: IBNImageLoader.RequestCallback?) {
        executeInto(imageView, callback)
    }

    /**
     * A no-argument CustomTarget asks for the original size, so the image loads at full size
     * unless override was set. All four lifecycle events go to the callback. A null callback still
     * runs the load, but every event is dropped.
     */
    override fun into(view: View, callback: IBNImageLoader.ViewTargetCallback?) {
        val options = buildOptions()
        Glide.with(context).load(requireLoadSource()).apply(options).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                callback?.onResourceReady(resource)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                callback?.onLoadCleared(placeholder)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                callback?.onLoadFailed(errorDrawable)
            }

            override fun onLoadStarted(placeholder: Drawable?) {
                callback?.onLoadStarted(placeholder)
            }
        })
    }

    /**
     * A null callback returns at once and starts no load. Each mode uses a CustomTarget whose
     * ready method is empty, so the loaded resource reaches the caller only through the listener.
     */
    override fun into(callback: IBNImageLoader.RequestCallback?) {
        if (callback == null) return
        when {
            gifMode -> executeGifIntoCallback(callback)
            bitmapMode -> executeBitmapIntoCallback(callback)
            else -> executeDrawableIntoCallback(callback)
        }
    }

    /**
     * Blocks the calling thread on future.get() until a bitmap decoded for width by height is
     * ready. Any exception becomes a null result. This covers a load failure, an interruption, and
     * Glide's refusal to wait on the main thread.
     */
    override fun submit(width: Int, height: Int): Bitmap? {
        val options = buildOptions()
        return try {
            val future = Glide.with(context).asBitmap().load(requireLoadSource()).apply(options).submit(width, height)
            future.get()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Uses the same blocking pattern as submit, but Glide's download request yields the cached
     * source file instead of a decoded image. Errors return null.
     */
    override fun downloadOnly(width: Int, height: Int): File? {
        val options = buildOptions()
        return try {
            val future = Glide.with(context).download(requireLoadSource()).apply(options).submit(width, height)
            future.get()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Adapts Glide's CustomTarget to the IBNImageLoader one. A null transition is passed on, and
     * only the ready and clear events are forwarded.
     */
    override fun intoDrawableTarget(target: IBNImageLoader.CustomTarget<Drawable>) {
        val options = buildOptions()
        Glide.with(context).load(requireLoadSource()).apply(options).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                target.onResourceReady(resource, null)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                target.onLoadCleared(placeholder)
            }
        })
    }

    /**
     * asBitmap makes Glide decode a still Bitmap. Events are forwarded as in intoDrawableTarget.
     */
    override fun intoBitmapTarget(target: IBNImageLoader.CustomTarget<Bitmap>) {
        val options = buildOptions()
        Glide.with(context).asBitmap().load(requireLoadSource()).apply(options).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                target.onResourceReady(resource, null)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                target.onLoadCleared(placeholder)
            }
        })
    }

    override fun intoGifDrawableTarget(target: IBNImageLoader.CustomTarget<IBNImageLoader.GifDrawableWrapper>) {
        val options = buildOptions()
        // A positive loop count sends the request at HIGH priority. Otherwise the options keep
        // Glide's default priority.
        val finalOptions = if (gifLoop > 0) options.priority(Priority.HIGH) else options
        Glide.with(context).asGif().load(requireLoadSource()).apply(finalOptions).into(object : CustomTarget<GifDrawable>() {
            override fun onResourceReady(resource: GifDrawable, transition: Transition<in GifDrawable>?) {
                // The loop count is set before wrapping, so the target receives it already
                // applied. For example, gifLoopCount(3) sets a loop count of 3 on the GifDrawable.
                if (gifLoop > 0) {
                    resource.setLoopCount(gifLoop)
                }

                // Wraps Glide's GifDrawable in the IBNImageLoader interface. Each method delegates
                // to the loaded resource, so start, stop and recycle act on the same drawable
                // Glide manages.
                val wrapper = object : IBNImageLoader.GifDrawableWrapper {
                    override fun setLoopCount(loopCount: Int) = resource.setLoopCount(loopCount)
                    override fun getFirstFrame(): Bitmap = resource.firstFrame
                    override fun start() = resource.start()
                    override fun stop() = resource.stop()
                    override fun isRunning(): Boolean = resource.isRunning
                    override fun recycle() = resource.recycle()
                    override fun getBuffer(): ByteBuffer = resource.buffer
                }
                target.onResourceReady(wrapper, null)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                target.onLoadCleared(placeholder)
            }
        })
    }

    /**
     * Maps Glide's target events to the BitmapTarget: ready goes to onBitmapLoaded, failure to
     * onBitmapFailed, and a clear goes to onPrepareLoad with the placeholder.
     */
    override fun intoBitmapTargetWithImageView(imageView: ImageView, target: IBNImageLoader.BitmapTarget) {
        val options = buildOptions()
        Glide.with(context).asBitmap().load(requireLoadSource()).apply(options).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                target.onBitmapLoaded(resource)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                target.onBitmapFailed(errorDrawable)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                target.onPrepareLoad(placeholder)
            }
        })
    }

    /**
     * A null callback falls back to the one from listener(). The mode flags then pick the GIF,
     * bitmap or drawable path, and drawable is the default.
     */
    private fun executeInto(imageView: ImageView, callback: IBNImageLoader.RequestCallback?) {
        val cb = callback ?: requestCallback
        when {
            gifMode -> executeGifInto(imageView, cb)
            bitmapMode -> executeBitmapInto(imageView, cb)
            else -> executeDrawableInto(imageView, cb)
        }
    }

    private fun executeGifInto(imageView: ImageView, callback: IBNImageLoader.RequestCallback?) {
        val options = buildOptions()
        val builder: RequestBuilder<GifDrawable> = Glide.with(context).asGif().load(requireLoadSource()).apply(options)

        // The listener is attached even without a callback when a loop count is set, because the
        // listener is where the loop count is applied.
        val listenerBuilder = if (callback != null || gifLoop > 0) {
            builder.listener(createGifListener4(callback, imageView))
        } else {
            builder
        }

        listenerBuilder.into(imageView)
    }

    private fun executeBitmapInto(imageView: ImageView, callback: IBNImageLoader.RequestCallback?) {
        val options = buildOptions()
        val builder: RequestBuilder<Bitmap> = Glide.with(context).asBitmap().load(requireLoadSource()).apply(options)

        // Bitmaps have no loop count, so a listener is needed only when there is a callback.
        val listenerBuilder = if (callback != null) {
            builder.listener(createBitmapListener4(callback, imageView))
        } else {
            builder
        }

        listenerBuilder.into(imageView)
    }

    private fun executeDrawableInto(imageView: ImageView, callback: IBNImageLoader.RequestCallback?) {
        val options = buildOptions()
        val builder: RequestBuilder<Drawable> = Glide.with(context).load(requireLoadSource()).apply(options)

        // The loop count is passed by value and applied only if the loaded Drawable is a
        // GifDrawable.
        val listenerBuilder = if (callback != null || gifLoop > 0) {
            builder.listener(createDrawableListener4(callback, imageView, gifLoop))
        } else {
            builder
        }

        listenerBuilder.into(imageView)
    }

    private fun executeDrawableIntoCallback(callback: IBNImageLoader.RequestCallback) {
        val options = buildOptions()
        val builder: RequestBuilder<Drawable> = Glide.with(context).load(requireLoadSource()).apply(options)
        val builderWithListener: RequestBuilder<Drawable> = builder.listener(createDrawableListener4(callback, null, gifLoop))
        // Only the clear event goes to the callback from this target. The result itself goes
        // through the listener, with a null view.
        builderWithListener.into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                callback.onLoadCleared(placeholder)
            }
        })
    }

    private fun executeBitmapIntoCallback(callback: IBNImageLoader.RequestCallback) {
        val options = buildOptions()
        val builder: RequestBuilder<Bitmap> = Glide.with(context).asBitmap().load(requireLoadSource()).apply(options)
        val builderWithListener: RequestBuilder<Bitmap> = builder.listener(createBitmapListener4(callback, null))
        builderWithListener.into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                callback.onLoadCleared(placeholder)
            }
        })
    }

    private fun executeGifIntoCallback(callback: IBNImageLoader.RequestCallback) {
        val options = buildOptions()
        val builder: RequestBuilder<GifDrawable> = Glide.with(context).asGif().load(requireLoadSource()).apply(options)
        val builderWithListener: RequestBuilder<GifDrawable> = builder.listener(createGifListener4(callback, null))
        builderWithListener.into(object : CustomTarget<GifDrawable>() {
            override fun onResourceReady(resource: GifDrawable, transition: Transition<in GifDrawable>?) {
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                callback.onLoadCleared(placeholder)
            }
        })
    }

    /**
     * The callback may be null. In that case both methods return false, so Glide delivers the
     * result or error to the target itself.
     */
    private fun createDrawableListener4(
        callback: IBNImageLoader.RequestCallback?,
        view: ImageView?,
        gifLoopCount: Int = 0
    ): RequestListener<Drawable> {
        return object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                // A true result from the callback tells Glide the failure is handled, so Glide
                // does not pass it on to the target.
                return callback?.onLoadFailed(e) ?: false
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>?,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                // Uses the loop count fixed when the listener was built. createGifListener4
                // instead reads the gifLoop field.
                if (gifLoopCount > 0 && resource is GifDrawable) {
                    resource.setLoopCount(gifLoopCount)
                }
                return callback?.onResourceReady(resource, view) ?: false
            }
        }
    }

    /**
     * The callback is non-null here, because the bitmap paths build this listener only when a
     * callback exists. Its boolean goes straight back to Glide.
     */
    private fun createBitmapListener4(
        callback: IBNImageLoader.RequestCallback,
        view: ImageView?
    ): RequestListener<Bitmap> {
        return object : RequestListener<Bitmap> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap>,
                isFirstResource: Boolean
            ): Boolean {
                return callback.onLoadFailed(e)
            }

            override fun onResourceReady(
                resource: Bitmap,
                model: Any,
                target: Target<Bitmap>?,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                return callback.onResourceReady(resource, view)
            }
        }
    }

    /**
     * The callback may be null, because the ImageView GIF path also builds this listener only to
     * apply a loop count.
     */
    private fun createGifListener4(
        callback: IBNImageLoader.RequestCallback?,
        view: ImageView?
    ): RequestListener<GifDrawable> {
        return object : RequestListener<GifDrawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<GifDrawable>,
                isFirstResource: Boolean
            ): Boolean {
                return callback?.onLoadFailed(e) ?: false
            }

            override fun onResourceReady(
                resource: GifDrawable,
                model: Any,
                target: Target<GifDrawable>?,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                // Reads the builder's gifLoop field at delivery time, so the count used is the
                // value the field holds when the GIF finishes loading.
                if (gifLoop > 0) {
                    resource.setLoopCount(gifLoop)
                }
                return callback?.onResourceReady(resource, view) ?: false
            }
        }
    }

    /**
     * Builds a new RequestOptions on each call, so one builder can start several requests. The
     * return values of the option calls are ignored, because an unlocked Glide 4 RequestOptions
     * changes itself in place.
     */
    private fun buildOptions(): RequestOptions {
        val options = RequestOptions()

        if (centerCropEnabled) {
            options.centerCrop()
        }
        if (fitCenterEnabled) {
            options.fitCenter()
        }

        if (placeholderResId != 0) {
            options.placeholder(placeholderResId)
        }

        if (placeholderDrawable != null) {
            options.placeholder(placeholderDrawable)
        }

        if (errorResId != 0) {
            options.error(errorResId)
        }

        if (errorDrawable != null) {
            options.error(errorDrawable)
        }

        if (fallbackResId != 0) {
            options.fallback(fallbackResId)
        }

        if (fallbackDrawable != null) {
            options.fallback(fallbackDrawable)
        }

        // For example, override(200, 0) sends no size, and Glide sizes the load from its target.
        if (overrideW > 0 && overrideH > 0) {
            options.override(overrideW, overrideH)
        }

        if (dontAnimateEnabled) {
            options.dontAnimate()
        }

        if (dontTransformEnabled) {
            options.dontTransform()
        }

        // Both cache settings are always written, so skipMemoryCache(false) and the AUTOMATIC
        // default are sent explicitly too.
        options.skipMemoryCache(memoryCacheSkip)
        options.diskCacheStrategy(toGlideDiskStrategy(strategy))

        // Glide's transforms call replaces the scale transformation set above, so center crop or
        // fit center is put back first in the list. For example, centerCrop() plus a
        // rounded-corner radius of 12.0 gives CenterCrop then RoundedCorners(12).
        if (transformations.isNotEmpty()) {
            val glideTransformations = mutableListOf<Transformation<Bitmap>>()
            if (centerCropEnabled) {
                glideTransformations.add(CenterCrop())
            }
            if (fitCenterEnabled) {
                glideTransformations.add(FitCenter())
            }
            for (transform in transformations) {
                // Only these two kinds of entry are recognised. Any other entry adds nothing to
                // the list.
                when (transform) {
                    is IBNImageLoader.RoundedCornersTransform -> {
                        // The radius is truncated to an Int, so a radius of 8.9 gives 8.
                        glideTransformations.add(RoundedCorners(transform.radius.toInt()))
                    }
                    is IBNImageLoader.CircleCropTransform -> {
                        // 使用 circleCrop 时不要与 transforms 同时使用
                        glideTransformations.clear()
                        // Clearing the list drops any scale mode and earlier rounded corners. The
                        // break skips every later entry, so the first circle-crop entry decides
                        // the result.
                        options.circleCrop()
                        break
                    }
                }
            }
            // The list is empty after a circle crop, or when no entry was recognised and no scale
            // mode is set. In that case no transforms call is made.
            if (glideTransformations.isNotEmpty()) {
                options.transforms(*glideTransformations.toTypedArray())
            }
        }

        return options
    }

    /**
     * The order is string, then Uri, then File, then resource id. So after load("a") and
     * load(uri), the string is used. With no source set, this returns null, which Glide handles as
     * a null model, the case the fallback settings cover.
     */
    private fun requireLoadSource(): Any? {
        return loadString ?: loadUri ?: loadFile ?: loadResourceId
    }

    /**
     * For example, code 2 gives RESOURCE, while 4, -1 and 7 all give AUTOMATIC.
     */
    private fun toGlideDiskStrategy(strategy: Int): DiskCacheStrategy {
        return when (strategy) {
            0 -> DiskCacheStrategy.NONE
            1 -> DiskCacheStrategy.DATA
            2 -> DiskCacheStrategy.RESOURCE
            3 -> DiskCacheStrategy.ALL
            else -> DiskCacheStrategy.AUTOMATIC
        }
    }
}
