package com.baidu.navisdk.api.common.imageloader

import android.content.Context
import android.view.View

import androidx.annotation.Keep

import com.baidu.navisdk.impl.common.imageloader.BNGlideImageLoaderImpl

/**
 * BNav 图片加载器总入口
 * 使用方式：
 * 1. 在 Application 中初始化：BNImageLoader.init(this)
 *
 * 2. 业务层使用方式：
 * ```
 * // 标准用法（Glide 风格链式调用）
 * BNImageLoader.with(context)
 *     .load(url)
 *     .placeholder(R.drawable.placeholder)
 *     .error(R.drawable.error)
 *     .into(imageView)
 *
 * // 暂停所有请求
 * BNImageLoader.get(context).pauseRequests(context)
 *
 * // 恢复所有请求
 * BNImageLoader.get(context).resumeRequests(context)
 * ```
 */
@Keep
object BNImageLoader {
    /**
     * Volatile so the unlocked reads in init() and getInstance() see the instance written inside
     * the synchronized block.
     */
    @Volatile
    private var instance: IBNImageLoader? = null

    /**
     * 初始化图片加载器
     * 注意：必须在使用前调用此方法
     *
     *
     * @param appContext 应用上下文
     */
    @Keep
    @JvmStatic
    fun init(appContext: Context) {
        // The outer check skips the lock after the first init. The inner check stops a second
        // thread that also passed the outer check from creating another instance, so later init
        // calls keep the first one.
        if (instance == null) {
            synchronized(this) {
                if (instance == null) {


                    // 使用 Glide 实现的图片加载器
                    instance = BNGlideImageLoaderImpl.FACTORY(appContext).createInstance()
                }
            }
        }
    }

    /**
     * 获取图片加载器实例
     * 注意：必须先调用 init() 初始化
     *
     *
     * @return 图片加载器实例
     */
    @Keep
    @JvmStatic
    fun getInstance(): IBNImageLoader {
        // Every accessor here goes through this, so any call before init() throws
        // IllegalStateException.
        return instance ?: throw IllegalStateException(
            "BNImageLoader not initialized, call init(appContext) first"
        )
    }

    /**
     * 创建图片请求构建器
     *
     *
     * 使用示例：
     * ```
     * BNImageLoader.with(context)
     *     .load(url)
     *     .placeholder(R.drawable.placeholder)
     *     .error(R.drawable.error)
     *     .into(imageView)
     * ```
     *
     *
     * @param context 上下文
     * @return 请求构建器
     */
    @Keep
    @JvmStatic
    fun with(context: Context): IBNImageLoader.RequestBuilder {
        return getInstance().with(context)
    }

    @Keep
    @JvmStatic
    fun get(context: Context): IBNImageLoader {
        return getInstance()
    }

    /**
     * 清除 View 的图片加载
     *
     *
     * @param view View 实例
     */
    @Keep
    @JvmStatic
    fun clear(view: View) {
        getInstance().clear(view)
    }
}
