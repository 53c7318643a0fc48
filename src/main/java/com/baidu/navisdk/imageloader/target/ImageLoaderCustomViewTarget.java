/*
 * Abstract base for custom load targets that keeps a View and forwards the loader's ready and
 * cleared callbacks to the onImageLoader hooks, dropping the transition; subclasses must supply
 * the ready hook.
 */
package com.baidu.navisdk.imageloader.target;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.baidu.navisdk.api.common.imageloader.IBNImageLoader;

/**
 * Glide 自定义视图目标基类
 * 用于处理自定义View的资源加载和清理
 *
 * @param <Z> 资源类型
 */
public abstract class ImageLoaderCustomViewTarget<Z> implements IBNImageLoader.CustomTarget<Z> {

    /**
     * Set once in the constructor; nothing here checks it for null.
     */
    private final View view;

    public ImageLoaderCustomViewTarget(View view) {
        this.view = view;
    }

    /**
     * 获取关联的自定义视图
     */
    public View getView() {
        return view;
    }

    @Override
    public void onResourceReady(Z resource, IBNImageLoader.Transition<? super Z> transition) {
        // The transition is ignored; only the resource reaches the subclass.
        onImageLoaderResourceReady(resource);
    }

    /**
     * 当资源加载被清理时调用
     *
     * @param errorDrawable 可选的占位图
     */
    @Override
    public void onLoadCleared(Drawable errorDrawable) {
        onImageLoaderLoadCleared(errorDrawable);
    }

    /**
     * Default does nothing; subclasses override it to release what they hold.
     */
    public void onImageLoaderLoadCleared(Drawable errorDrawable) {

    }

    /**
     * 当资源成功加载时调用
     */
    public abstract void onImageLoaderResourceReady(Z resource);
}
