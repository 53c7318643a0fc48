/*
 * Wraps Glide behind IBNImageLoader. Request building goes to BNGlide4RequestBuilder with the
 * caller's context, and clear, pause and resume act through Glide.with for the given view or
 * context. Trimming and cache clearing use the Glide instance got from the stored application
 * context, so they are not tied to any one screen.
 */
package com.baidu.navisdk.impl.common.imageloader

import android.content.Context
import android.view.View
import com.baidu.navisdk.api.common.imageloader.IBNImageLoader
import com.bumptech.glide.Glide

internal class BNGlideImageLoaderImpl(private val appContext: Context) : IBNImageLoader {

    /**
     * Each createInstance call builds a new loader that holds the same application context.
     */
    class FACTORY(private val appContext: Context) : IBNImageLoader.Factory {
        override fun createInstance(): IBNImageLoader {
            return BNGlideImageLoaderImpl(appContext)
        }
    }

    override fun with(context: Context): IBNImageLoader.RequestBuilder {
        return BNGlide4RequestBuilder(context)
    }

    override fun clear(view: View) {
        Glide.with(view.context).clear(view)
    }

    override fun pauseRequests(context: Context) {
        Glide.with(context).pauseRequests()
    }

    override fun resumeRequests(context: Context) {
        Glide.with(context).resumeRequests()
    }

    override fun trimMemory(level: Int) {
        Glide.get(appContext).trimMemory(level)
    }

    override fun clearMemoryCache() {
        Glide.get(appContext).clearMemory()
    }
}
