/*
 * Builds image requests through BNImageLoader from an ImageConfig and either hands them to a
 * target (requestData) or submits them for a Bitmap result (getObject). Both paths run the same
 * steps: getBNRequestBuilder picks the decode type and source, returning null for a missing or
 * unsupported source, then applyRequestOptions sets placeholders, size, caching and crop.
 * requestData then sends the request to the first target that is set: the view, then the GIF,
 * bitmap and drawable callbacks, or else a null callback. The lifecycle and cache hooks other than
 * the per-view clear do nothing here.
 */
package com.baidu.navisdk.imageloader;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.baidu.navisdk.api.common.imageloader.BNImageLoader;
import com.baidu.navisdk.api.common.imageloader.IBNImageLoader;
import com.baidu.navisdk.imageloader.config.ImageConfig;
import com.baidu.navisdk.imageloader.interfaces.ILoader;

import java.io.File;

public class GlideLoader extends ILoader {

    private ImageConfig mImageConfig;

    /**
     * Hands the view to the loader's clear call; a null view is ignored.
     */
    @Override
    public void clearMemoryCache(View view) {
        if (view != null) {
            // 先清空画面显示
            BNImageLoader.with(view.getContext()).clear(view);
        }
    }

    @Override
    public Object getObject(ImageConfig imageConfig) {
        return getBitmap(imageConfig);
    }

    /**
     * A drawable placeholder wins over a resource ID, and an ID of 0 counts as unset, so with
     * neither set no placeholder is applied; the error image follows the same rule.
     */
    private void applyRequestOptions(IBNImageLoader.RequestBuilder requestBuilder, ImageConfig ic) {
        // 设置占位图
        if (ic.getPlaceHolderDrawable() != null) {
            requestBuilder.placeholder(ic.getPlaceHolderDrawable());
        } else if (ic.getPlaceHolderResId() != 0) {
            requestBuilder.placeholder(ic.getPlaceHolderResId());
        }
        // 设置错误占位图
        if (ic.getErrorDrawable() != null) {
            requestBuilder.error(ic.getErrorDrawable());
        } else if (ic.getErrorResId() != 0) {
            requestBuilder.error(ic.getErrorResId());
        }
        // The size is overridden only when both sides are positive; for example, 200x0 keeps the
        // source size.
        if (ic.getWidth() > 0 && ic.getHeight() > 0) {
            requestBuilder.override(ic.getWidth(), ic.getHeight());
        }
        requestBuilder.diskCacheStrategy(2);
        // The memory cache is skipped only when the config turns it off; otherwise the builder
        // default stays.
        if (!ic.isMemoryCache()) {
            requestBuilder.skipMemoryCache(true);
        }
        // Center crop is applied to every request, whatever the config says.
        requestBuilder.centerCrop();
    }

    /**
     * Returns null when the source is null or is not an Integer, String, Uri or File; callers
     * treat null as nothing to load.
     */
    private IBNImageLoader.RequestBuilder getBNRequestBuilder(ImageConfig ic) {
        // 设置加载源
        Object source = ic.getSource();
        if (source == null) {
            return null;
        }
        IBNImageLoader.RequestBuilder requestBuilder = null;

        // 创建 Glide 请求
        requestBuilder = BNImageLoader.with(ic.getContext());

        // 设置 Bitmap 或 GIF 类型
        if (ic.isAsBitmap()) {
            // asBitmap takes precedence when the config sets both the bitmap and GIF flags.
            requestBuilder.asBitmap();
        } else if (ic.isGif()) {
            requestBuilder.asGif();
        }

        // 设置加载源
        if (source instanceof Integer) { // 资源 ID
            requestBuilder.load(((Integer) source).intValue());
        } else if (source instanceof String) {
            requestBuilder.load((String) source);
        } else if (source instanceof Uri) {
            requestBuilder.load((Uri) source);
        } else if (source instanceof File) {
            requestBuilder.load((File) source);
        } else {
            // The builder created above is dropped for an unsupported source type.
            return null;
        }
        return requestBuilder;
    }

    /**
     * Returns null for a null config or an unusable source.
     */
    private Bitmap getBitmap(ImageConfig ic) {
        if (ic == null) {
            return null;
        }
        // 创建 Glide 请求
        IBNImageLoader.RequestBuilder bnRequestBuilder = getBNRequestBuilder(ic);
        if (bnRequestBuilder == null) return null;
        // 配置请求选项
        applyRequestOptions(bnRequestBuilder, ic);
        // Width and height go to submit as they are, even when they are not positive and the
        // override was skipped.
        return bnRequestBuilder.submit(ic.getWidth(), ic.getHeight());
    }

    @Override
    public void requestData(ImageConfig imageConfig) {
        if (imageConfig == null) return;
        mImageConfig = imageConfig;
        // Any exception while building or dispatching is printed and swallowed, so callers never
        // see a failure.
        try {
            // 创建 Glide 请求
            IBNImageLoader.RequestBuilder bnRequestBuilder = getBNRequestBuilder(imageConfig);
            if (bnRequestBuilder == null) return;
            applyRequestOptions(bnRequestBuilder, imageConfig);
            executeLoading(bnRequestBuilder, imageConfig);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The target view takes priority; among the callbacks the first non-null one wins, in the
     * order GIF, bitmap, drawable.
     */
    private void executeLoading(IBNImageLoader.RequestBuilder bnRequestBuilder, ImageConfig ic) {
        // 设置加载目标
        if (ic.getTargetView() != null) {
            bnRequestBuilder.into(ic.getTargetView());
        } else {
            if (ic.getImageLoaderGifTarget() != null) { // 加载 GIF
                handleGifTarget(bnRequestBuilder, ic);
            } else if (ic.getImageLoaderBitmapTarget() != null) {
                handleBitmapTarget(bnRequestBuilder, ic);
            } else if (ic.getImageLoaderDrawableTarget() != null) {
                handleDrawableTarget(bnRequestBuilder, ic);
            } else {
                // With no target set, the request is still passed to into, with a null callback.
                bnRequestBuilder.into((IBNImageLoader.RequestCallback) null);
            }
        }
    }

    private void handleGifTarget(IBNImageLoader.RequestBuilder bnRequestBuilder, ImageConfig ic) {
        // asGif is called here regardless of the config flags.
        bnRequestBuilder.asGif();
        bnRequestBuilder.intoGifDrawableTarget(ic.getImageLoaderGifTarget());
    }

    private void handleDrawableTarget(IBNImageLoader.RequestBuilder bnRequestBuilder, ImageConfig ic) {
        bnRequestBuilder.intoDrawableTarget(ic.getImageLoaderDrawableTarget());
    }

    private void handleBitmapTarget(IBNImageLoader.RequestBuilder bnRequestBuilder, ImageConfig ic) {
        // asBitmap is forced here, and the view passed is null, since this branch runs only when
        // getTargetView returned null.
        bnRequestBuilder.asBitmap();
        bnRequestBuilder.intoBitmapTargetWithImageView(ic.getTargetView(), ic.getImageLoaderBitmapTarget());
    }

    /**
     * Lifecycle, cache and memory hooks are no-ops in this loader.
     */
    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void clearMemoryCache() {
    }

    @Override
    public void clearDiskCache() {
    }

    @Override
    public void trimMemory(int level) {
    }

    @Override
    public void onLowMemory() {
    }

}
