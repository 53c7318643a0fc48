package com.baidu.navisdk.api.common.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView

import androidx.annotation.Keep

import java.io.File
import java.nio.ByteBuffer

@Keep
interface IBNImageLoader {
    /**
     * 图片加载器工厂接口
     * 用于创建图片加载器实例
     */
    @Keep
    interface Factory {
        /**
         * 创建图片加载器实例
         *
         * @return 图片加载器实例
         */
        @Keep
        fun createInstance(): IBNImageLoader
    }

    /**
     * 创建请求构建器
     *
     * @param context 上下文
     * @return 请求构建器
     */
    @Keep
    fun with(context: Context): RequestBuilder

    /**
     * 清除图片加载请求
     * 会取消该 View 的所有图片加载请求
     *
     * @param view View 实例
     */
    @Keep
    fun clear(view: View)

    /**
     * 清除内存缓存
     */
    @Keep
    fun clearMemoryCache()

    /**
     * 释放内存
     *
     * @param level 内存压力等级
     */
    @Keep
    fun trimMemory(level: Int)

    /**
     * 暂停图片加载请求
     *
     * @param context 上下文
     */
    @Keep
    fun pauseRequests(context: Context)

    /**
     * 恢复图片加载请求
     *
     * @param context 上下文
     */
    @Keep
    fun resumeRequests(context: Context)

    /**
     * GIF Drawable 包装接口
     * 用于统一 GifDrawable 和 Drawable 的回调参数
     */
    @Keep
    interface GifDrawableWrapper {
        /**
         * 获取 GIF 的第一帧 Bitmap
         *
         * @return Bitmap
         */
        @Keep
        fun getFirstFrame(): Bitmap

        /**
         * 获取 GIF 的字节数据
         *
         * @return ByteBuffer
         */
        @Keep
        fun getBuffer(): ByteBuffer

        /**
         * 开始播放 GIF
         */
        @Keep
        fun start()

        /**
         * 停止播放 GIF
         */
        @Keep
        fun stop()

        /**
         * 是否正在运行
         *
         * @return 是否正在播放
         */
        @Keep
        fun isRunning(): Boolean

        /**
         * 设置循环次数
         *
         * @param loopCount 循环次数
         */
        @Keep
        fun setLoopCount(loopCount: Int)

        /**
         * 回收资源
         */
        @Keep
        fun recycle()
    }

    /**
     * 默认的 GIF Drawable 包装实现（不做任何操作）
     */
    @Keep
    object DefaultGifDrawableWrapper : GifDrawableWrapper {
        /**
         * Allocates a new 1x1 ARGB_8888 bitmap (4 bytes of pixels) on every call instead of
         * returning null, so callers need no null check. The caller holds the only reference.
         */
        override fun getFirstFrame(): Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        /**
         * Zero-capacity buffer, new on each call: remaining() is 0, so readers see no GIF data.
         */
        override fun getBuffer(): ByteBuffer = ByteBuffer.allocate(0)
        /**
         * Playback calls do nothing. isRunning() stays false even after start(), and setLoopCount
         * and recycle have no effect.
         */
        override fun start() {}
        override fun stop() {}
        override fun isRunning(): Boolean = false
        override fun setLoopCount(loopCount: Int) {}
        override fun recycle() {}
    }

    /**
     * 图片请求回调接口
     * 用于处理图片加载成功和失败的回调
     */
    @Keep
    interface RequestCallback {
        /**
         * 图片加载成功回调
         *
         * @param resource 加载结果，可能是 Bitmap、Drawable 或 Drawable（GIF）
         * @param view ImageView（可能为 null）
         * @return 是否由回调处理完成（true表示回调已处理，false表示由系统处理）
         */
        @Keep
        fun onResourceReady(resource: Any?, view: ImageView?): Boolean {
            // false means not consumed, and the loader goes on to apply the result itself.
            // Returning true takes over display of the resource.
            return false
        }

        /**
         * 图片加载失败回调
         *
         * @param e 异常信息，可能为 null
         * @return 是否由回调处理完成（true表示回调已处理，false表示由系统处理）
         */
        @Keep
        fun onLoadFailed(e: Exception? = null): Boolean {
            // e defaults to null, so loaders may call onLoadFailed() without an exception.
            // Overrides cannot redeclare the default but still receive null. The true/false
            // meaning is the same as for onResourceReady.
            return false
        }

        /**
         * 图片加载开始回调（可选）
         */
        @Keep
        fun onLoadStarted() {
        }

        /**
         * 图片加载清除回调（可选）
         *
         * @param placeholder 占位符
         */
        @Keep
        fun onLoadCleared(placeholder: Drawable?) {
        }
    }

    /**
     * 图片请求构建器接口
     * 使用类似 Glide 的链式调用方式构建请求
     */
    @Keep
    interface RequestBuilder {
        /**
         * 设置要加载的图片 URL
         *
         * @param url 图片 URL
         * @return 请求构建器
         */
        @Keep
        fun load(url: String?): RequestBuilder

        /**
         * 设置要加载的图片 URI
         *
         * @param uri 图片 URI
         * @return 请求构建器
         */
        @Keep
        fun load(uri: Uri?): RequestBuilder

        /**
         * 设置要加载的图片文件
         *
         * @param file 图片文件
         * @return 请求构建器
         */
        @Keep
        fun load(file: File?): RequestBuilder

        /**
         * 设置要加载的图片资源 ID
         *
         * @param resourceId 图片资源 ID
         * @return 请求构建器
         */
        @Keep
        fun load(resourceId: Int): RequestBuilder

        /**
         * 设置占位图（资源 ID）
         *
         * @param placeholder 占位图资源 ID
         * @return 请求构建器
         */
        @Keep
        fun placeholder(placeholder: Int): RequestBuilder

        /**
         * 设置占位图（Drawable）
         *
         * @param placeholder 占位图 Drawable
         * @return 请求构建器
         */
        @Keep
        fun placeholder(placeholder: Drawable?): RequestBuilder

        /**
         * 设置错误图（资源 ID）
         *
         * @param error 错误图资源 ID
         * @return 请求构建器
         */
        @Keep
        fun error(error: Int): RequestBuilder

        /**
         * 设置错误图（Drawable）
         *
         * @param error 错误图 Drawable
         * @return 请求构建器
         */
        @Keep
        fun error(error: Drawable?): RequestBuilder

        /**
         * 设置空图（资源 ID）
         * 当要加载的对象为 null 时显示
         *
         * @param fallback 空图资源 ID
         * @return 请求构建器
         */
        @Keep
        fun fallback(fallback: Int): RequestBuilder

        /**
         * 设置空图（Drawable）
         * 当要加载的对象为 null 时显示
         *
         * @param fallback 空图 Drawable
         * @return 请求构建器
         */
        @Keep
        fun fallback(fallback: Drawable?): RequestBuilder

        /**
         * 设置磁盘缓存策略
         *
         * @param strategy 缓存策略，参考 IBNImageLoader 的 NONE、DATA、RESOURCE、ALL、AUTOMATIC 常量
         * @return 请求构建器
         */
        @Keep
        fun diskCacheStrategy(strategy: Int): RequestBuilder

        /**
         * 设置跳过内存缓存
         *
         * @param skip true 表示跳过内存缓存
         * @return 请求构建器
         */
        @Keep
        fun skipMemoryCache(skip: Boolean): RequestBuilder

        /**
         * 设置裁剪类型为居中裁剪（类似 ScaleType.CENTER_CROP）
         *
         * @return 请求构建器
         */
        @Keep
        fun centerCrop(): RequestBuilder

        /**
         * 设置裁剪类型为居中适配（类似 ScaleType.FIT_CENTER）
         *
         * @return 请求构建器
         */
        @Keep
        fun fitCenter(): RequestBuilder

        /**
         * 设置图片尺寸
         *
         * @param width 宽度
         * @param height 高度
         * @return 请求构建器
         */
        @Keep
        fun override(width: Int, height: Int): RequestBuilder

        /**
         * 将图片转换为 Bitmap
         *
         * @return 请求构建器
         */
        @Keep
        fun asBitmap(): RequestBuilder

        /**
         * 将图片转换为 GIF
         *
         * @return 请求构建器
         */
        @Keep
        fun asGif(): RequestBuilder

        /**
         * 应用图片变换（圆角、圆形等）
         *
         * @param transformation 图片变换
         * @return 请求构建器
         */
        @Keep
        fun transform(transformation: ImageTransformation): RequestBuilder

        /**
         * 设置 GIF 循环次数
         *
         * @param loopCount 循环次数，IBNImageLoader.Companion.LOOP_FOREVER 表示无限循环
         * @return 请求构建器
         */
        @Keep
        fun gifLoopCount(loopCount: Int): RequestBuilder

        /**
         * 禁用图片动画（如 GIF 动画循环）
         *
         * @return 请求构建器
         */
        @Keep
        fun dontAnimate(): RequestBuilder

        /**
         * 禁用图片变换（如 centerCrop、圆角等）
         *
         * @return 请求构建器
         */
        @Keep
        fun dontTransform(): RequestBuilder

        /**
         * 设置图片加载监听器（支持链式调用）
         * 可以在 into、submit 等操作之前设置，也可以通过 into 的第二个参数设置
         *
         * @param callback 回调接口，业务层需要实现其中的回调方法
         * @return 请求构建器，支持链式调用
         *
         * 使用示例：
         * ```
         * BNImageLoader.with(context)
         *     .load(url)
         *     .listener(object : IBNImageLoader.RequestCallback {
         *         override fun onResourceReady(resource: Any?, view: ImageView?): Boolean {
         *             return when (resource) {
         *                 is Bitmap -> // 处理 Bitmap
         *                 is Drawable -> // 处理 Drawable
         *                 else -> false
         *             }
         *         }
         *     })
         *     .into(imageView)
         * ```
         */
        @Keep
        fun listener(callback: RequestCallback?): RequestBuilder

        /**
         * 清除该 View 的图片加载请求（与 IBNImageLoader.clear(view) 功能相同）
         * 可以在链式调用过程中清除请求
         *
         * @param view 目标 View
         */
        @Keep
        fun clear(view: View)

        /**
         * 仅下载图片到缓存，不进行其他处理（与 submit 类似，但不加载到内存）
         *
         * @param width 图片宽度
         * @param height 图片高度
         * @return 下载的文件，如果失败则返回 null
         */
        @Keep
        fun downloadOnly(width: Int, height: Int): File?

        /**
         * 将图片加载到 View
         *
         * @param view 目标 View
         * @param callback 可选的回调接口，用于监听加载事件
         */
        @Keep
        fun into(view: View, callback: ViewTargetCallback? = null)

        /**
         * 将图片加载到 ImageView
         *
         * @param imageView ImageView 实例
         */
        @Keep
        fun into(imageView: ImageView)

        /**
         * 将图片加载到 ImageView，并支持回调
         *
         * @param imageView ImageView 实例
         * @param callback 可选的回调接口，用于监听加载事件
         */
        @Keep
        fun into(imageView: ImageView, callback: RequestCallback?)

        /**
         * 加载图片并返回回调结果
         *
         * @param callback 回调接口，用于获取加载结果
         */
        @Keep
        fun into(callback: RequestCallback?)

        /**
         * 同步加载图片并返回 Bitmap（阻塞当前线程）
         * 注意：不要在主线程调用此方法，否则会导致 ANR
         *
         * @param width 图片宽度
         * @param height 图片高度
         * @return Bitmap 对象，如果加载失败则返回 null
         */
        @Keep
        fun submit(width: Int, height: Int): Bitmap?

        /**
         * 将图片加载到 CustomTarget 回调接口
         * 用于替代 Glide 的 CustomTarget
         *
         * @param target CustomTarget 回调接口
         */
        @Keep
        fun intoBitmapTarget(target: CustomTarget<Bitmap>)

        /**
         *
         * 用于替代 Glide 的 CustomTarget
         *
         * @param target CustomTarget 回调接口
         */
        @Keep
        fun intoBitmapTargetWithImageView(imageView: ImageView, target: BitmapTarget)

        /**
         * The Drawable arrives through CustomTarget.onResourceReady and may be null, as its
         * parameter is nullable. CustomTarget has no failure callback, so only ready and cleared
         * are ever signalled to it.
         */
        @Keep
        fun intoDrawableTarget(target: CustomTarget<Drawable>)

        /**
         * 将图片加载到 CustomTarget（用于需要 GifDrawable 的场景）
         * 用于替代 Glide 的 CustomTarget
         *
         * @param target CustomTarget 回调接口（支持 GifDrawableWrapper）
         */
        @Keep
        fun intoGifDrawableTarget(target: CustomTarget<GifDrawableWrapper>)
    }

    /**
     * This is a marker with no members. onResourceReady takes Transition<in T>?, so for
     * CustomTarget<Bitmap> it accepts a Transition<Bitmap>, a Transition<Any> or null.
     */
    @Keep
    interface Transition<R>

    /**
     * 自定义目标回调接口
     * 用于替代 Glide 的 Target/SimpleTarget/CustomTarget
     *
     * @param T 资源类型，可以是 Bitmap、Drawable 或 GifDrawableWrapper
     */
    @Keep
    interface CustomTarget<T> {

        /**
         * 资源加载完成
         *
         * @param resource 加载的资源
         */
        @Keep
        fun onResourceReady(resource: T?, transition: Transition<in T>?)

        /**
         * There is no default body here, so every CustomTarget must implement it. placeholder may
         * be null.
         */
        @Keep
        fun onLoadCleared(placeholder: Drawable?)

    }

    /**
     * Bitmap 加载回调接口
     */
    @Keep
    interface BitmapTarget {
        /**
         * 加载开始
         */
        @Keep
        fun onPrepareLoad(placeHolderDrawable: Drawable?)

        /**
         * Bitmap 加载成功
         */
        @Keep
        fun onBitmapLoaded(bitmap: Bitmap?)

        /**
         * 加载失败
         */
        @Keep
        fun onBitmapFailed(errorDrawable: Drawable?)
    }

    /**
     * View 目标加载回调接口
     * 用于通过 into(view, callback) 方法加载图片到 View 时的回调
     */
    @Keep
    interface ViewTargetCallback {
        /**
         * 加载开始
         *
         * @param placeholder 占位符
         */
        @Keep
        fun onLoadStarted(placeholder: Drawable?)

        /**
         * 加载成功
         *
         * @param resource 加载的资源
         */
        @Keep
        fun onResourceReady(resource: Drawable)

        /**
         * 加载失败
         *
         * @param errorDrawable 错误图
         */
        @Keep
        fun onLoadFailed(errorDrawable: Drawable?)

        /**
         * This has an empty default, unlike the three callbacks above, so implementations may omit
         * it.
         */
        @Keep
        fun onLoadCleared(placeholder: Drawable?) {

        }
    }

    /**
     * 图片变换接口
     */
    @Keep
    interface ImageTransformation {
        // 标记接口，用于识别变换类型
    }

    /**
     * 圆角变换
     *
     * @param radius 圆角半径
     */
    @Keep
    class RoundedCornersTransform(val radius: Float) : ImageTransformation

    /**
     * 圆形裁剪变换
     */
    @Keep
    object CircleCropTransform : ImageTransformation

    /**
     * 默认的图片加载器实现（不做任何操作）
     */
    @Keep
    class Default : IBNImageLoader {
        /**
         * No-op loader: with() returns a fresh DefaultRequestBuilder on each call, so requests are
         * accepted and dropped without throwing.
         */
        override fun with(context: Context): RequestBuilder {
            return DefaultRequestBuilder()
        }

        override fun clear(view: View) {}

        override fun clearMemoryCache() {}

        /**
         * level is ignored; like the rest of this class, this does nothing regardless of input.
         */
        override fun trimMemory(level: Int) {}

        override fun pauseRequests(context: Context) {}

        override fun resumeRequests(context: Context) {}
    }

    /**
     * 默认的请求构建器实现（不做任何操作）
     */
    @Keep
    class DefaultRequestBuilder : RequestBuilder {
        /**
         * Every configuration call returns this same builder unchanged, so any chain compiles and
         * runs without effect. The order and repeats of calls don't matter.
         */
        override fun load(url: String?): RequestBuilder = this
        override fun load(uri: Uri?): RequestBuilder = this
        override fun load(file: File?): RequestBuilder = this
        override fun load(resourceId: Int): RequestBuilder = this
        override fun placeholder(placeholder: Int): RequestBuilder = this
        override fun placeholder(placeholder: Drawable?): RequestBuilder = this
        override fun error(error: Int): RequestBuilder = this
        override fun error(error: Drawable?): RequestBuilder = this
        override fun fallback(fallback: Int): RequestBuilder = this
        override fun fallback(fallback: Drawable?): RequestBuilder = this
        override fun diskCacheStrategy(strategy: Int): RequestBuilder = this
        override fun skipMemoryCache(skip: Boolean): RequestBuilder = this
        override fun centerCrop(): RequestBuilder = this
        override fun fitCenter(): RequestBuilder = this
        /**
         * Width and height are not checked, so zero, negative or SIZE_ORIGINAL values are accepted
         * silently.
         */
        override fun override(width: Int, height: Int): RequestBuilder = this
        override fun asBitmap(): RequestBuilder = this
        override fun asGif(): RequestBuilder = this
        override fun transform(transformation: ImageTransformation): RequestBuilder = this
        override fun gifLoopCount(loopCount: Int): RequestBuilder = this
        override fun dontAnimate(): RequestBuilder = this
        override fun dontTransform(): RequestBuilder = this
        /**
         * The callback is not stored, so this builder never invokes it.
         */
        override fun listener(callback: RequestCallback?): RequestBuilder = this
        override fun clear(view: View) {}
        /**
         * Returns null, the same as a failed download under the documented contract.
         */
        override fun downloadOnly(width: Int, height: Int): File? = null
        /**
         * Terminal into calls do nothing: no placeholder is set and no callback fires, so a caller
         * waiting for success or failure never hears back.
         */
        override fun into(view: View, callback: ViewTargetCallback?) {}
        override fun into(imageView: android.widget.ImageView) {}
        override fun into(imageView: android.widget.ImageView, callback: RequestCallback?) {}
        override fun into(callback: RequestCallback?) {}
        /**
         * Returns null at once, matching the failure result, so it does not block even on the main
         * thread.
         */
        override fun submit(width: Int, height: Int): Bitmap? = null
        /**
         * The target gets neither onResourceReady nor onLoadCleared.
         */
        override fun intoBitmapTarget(target: CustomTarget<Bitmap>) {}
        /**
         * The BitmapTarget receives none of onPrepareLoad, onBitmapLoaded or onBitmapFailed, and
         * the ImageView is left as it is.
         */
        override fun intoBitmapTargetWithImageView(
            imageView: ImageView,
            target: BitmapTarget
        ) {

        }

        /**
         * Same as intoBitmapTarget: the target is never called back.
         */
        override fun intoDrawableTarget(target: CustomTarget<Drawable>) {}
        /**
         * The GIF target gets no GifDrawableWrapper, not even DefaultGifDrawableWrapper.
         */
        override fun intoGifDrawableTarget(target: CustomTarget<GifDrawableWrapper>) {}
    }

    /**
     * 缓存策略常量
     */
    @Keep
    companion object {
        /**
         * 不缓存
         */
        @Keep
        const val NONE = 0

        /**
         * 缓存原始数据
         */
        @Keep
        const val DATA = 1

        /**
         * 缓存处理后的资源
         */
        @Keep
        const val RESOURCE = 2

        /**
         * 缓存所有数据
         */
        @Keep
        const val ALL = 3

        /**
         * 自动选择最佳策略
         */
        @Keep
        const val AUTOMATIC = 4

        /**
         * GIF 无限循环
         */
        @Keep
        const val LOOP_FOREVER = -1

        /**
         * 原始尺寸
         */
        @Keep
        const val SIZE_ORIGINAL = Int.MIN_VALUE
    }
}
