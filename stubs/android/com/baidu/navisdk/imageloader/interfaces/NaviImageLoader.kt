// Stand-in for the Baidu navigation SDK's image loader base.
package com.baidu.navisdk.imageloader.interfaces

import android.view.View
import com.baidu.navisdk.imageloader.config.ImageConfig

abstract class ILoader {
    abstract fun clearMemoryCache(view: View?)
    abstract fun getObject(imageConfig: ImageConfig?): Any?
    abstract fun requestData(imageConfig: ImageConfig?)
    abstract fun resume()
    abstract fun pause()
    abstract fun clearMemoryCache()
    abstract fun clearDiskCache()
    abstract fun trimMemory(level: Int)
    abstract fun onLowMemory()
}
