/*
 * Open base class whose overrides all forward to the RequestCallback interface defaults, so a
 * subclass overrides only the callbacks it needs while the rest stay no-ops.
 */
package com.baidu.navisdk.api.common.imageloader

import android.graphics.drawable.Drawable
import android.widget.ImageView

import androidx.annotation.Keep

/**
 * 图片请求回调基类
 * 业务层可以继承此类，选择性实现自己感兴趣的回调方法，无需实现接口的所有方法
 *
 *
 * 使用示例：
 * ```
 * BNImageLoader.with(context)
 *     .load(url)
 *     .listener(object : BNImageRequestCallback() {
 *         override fun onResourceReady(resource: Any?, view: ImageView?): Boolean {
 *             // 只实现需要的方法
 *             return false
 *         }
 *     })
 *     .into(imageView)
 * ```
 */
@Keep
open class BNImageRequestCallback : IBNImageLoader.RequestCallback {
    /**
     * Returns the interface default false, meaning the callback has not handled the resource and
     * the loader should handle it.
     */
    override fun onResourceReady(resource: Any?, view: ImageView?): Boolean {
        return super.onResourceReady(resource, view)
    }

    /**
     * Also returns false, leaving failure handling to the loader; e may be null.
     */
    override fun onLoadFailed(e: Exception?): Boolean {
        return super.onLoadFailed(e)
    }

    override fun onLoadStarted() {
        super.onLoadStarted()
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        super.onLoadCleared(placeholder)
    }
}
