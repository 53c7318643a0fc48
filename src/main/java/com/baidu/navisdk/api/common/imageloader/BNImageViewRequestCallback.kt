package com.baidu.navisdk.api.common.imageloader

import android.graphics.drawable.Drawable

import androidx.annotation.Keep

/**
 * View 目标回调基类
 * 业务层可以继承此类，选择性实现自己感兴趣的回调方法
 *
 * 使用示例：
 * ```
 * BNImageLoader.with(context)
 *     .load(url)
 *     .into(view, object : BNImageViewRequestCallback() {
 *         override fun onResourceReady(resource: Drawable) {
 *             // 图片加载成功
 *         }
 *     })
 * ```
 */
@Keep
open class BNImageViewRequestCallback : IBNImageLoader.ViewTargetCallback {
    /**
     * 加载开始
     */
    override fun onLoadStarted(placeholder: Drawable?) {
    }

    /**
     * 加载成功
     */
    override fun onResourceReady(resource: Drawable) {
    }

    /**
     * 加载失败
     */
    override fun onLoadFailed(errorDrawable: Drawable?) {
    }

    /**
     * Only onLoadCleared has an interface default, an empty body. The other three are abstract
     * there, so this class supplies empty bodies for them.
     */
    override fun onLoadCleared(placeholder: Drawable?) {
        super.onLoadCleared(placeholder)
    }
}
