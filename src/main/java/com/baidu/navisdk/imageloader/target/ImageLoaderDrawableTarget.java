/*
 * Delivers Drawable results into an ImageView: on ready it calls the subclass hook, then sets the
 * drawable, and on clear it calls the clear hook, then shows the placeholder. A null view is
 * allowed, in which case only the hooks run.
 */
package com.baidu.navisdk.imageloader.target;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.baidu.navisdk.api.common.imageloader.IBNImageLoader;

public abstract class ImageLoaderDrawableTarget implements IBNImageLoader.CustomTarget<Drawable> {

    private final ImageView view;

    public ImageLoaderDrawableTarget(ImageView view) {
        this.view = view;
    }

    public ImageView getView() {
        return view;
    }

    @Override
    public void onResourceReady(Drawable resource, IBNImageLoader.Transition<? super Drawable> transition) {
        // The hook runs before the view is updated, so the subclass sees the resource before it is
        // shown.
        onImageLoaderResourceReady(resource);
        if (view != null) {
            view.setImageDrawable(resource);
        }
    }

    public abstract void onImageLoaderResourceReady(Drawable resource);

    @Override
    public void onLoadCleared(Drawable placeholder) {
        onImageLoaderLoadCleared(placeholder);
        // A null placeholder clears the view's current image.
        if (view != null) {
            view.setImageDrawable(placeholder);
        }
    }

    /**
     * Default does nothing; subclasses override it to react when the load is cleared.
     */
    public void onImageLoaderLoadCleared(Drawable placeholder) {}

}
