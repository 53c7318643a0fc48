// Stand-in for the Baidu navigation SDK's framework: the application context the engine was started with, no signed-in account.
package com.baidu.navisdk.framework

import android.content.Context

object ContextProvider {
    private var context: Context? = null
    @JvmStatic fun getInstance() = this
    fun setContext(value: Context) { context = value.applicationContext }
    fun getContext(): Context = checkNotNull(context) { "navigation engine not initialized" }
}

object FrameworkUtils {
    @JvmStatic fun getBduss(): String? = null
}

/** Registry of the one provider registered for a service. */
class ProviderManager<T : Any> {
    var provider: T? = null
        private set
    fun register(p: T) { provider = p }
    fun unregister(p: T) { if (provider === p) provider = null }
}
