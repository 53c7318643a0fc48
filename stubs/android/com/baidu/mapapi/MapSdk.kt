// Stand-in for the Baidu map SDK's initializer: keeps the privacy consent, key and context it is given; coordinates are BD09LL.
package com.baidu.mapapi

import android.content.Context

enum class CoordType { BD09LL, GCJ02 }

object SDKInitializer {
    var apiKey: String? = null
        private set
    var agreePrivacy = false
        private set
    var context: Context? = null
        private set
    private var coordType = CoordType.BD09LL

    @JvmStatic fun setAgreePrivacy(context: Context, agree: Boolean) { agreePrivacy = agree }
    @JvmStatic fun setApiKey(key: String) { apiKey = key }
    @JvmStatic fun initialize(context: Context) {
        check(agreePrivacy) { "privacy not agreed" }
        this.context = context.applicationContext
    }
    @JvmStatic fun getCoordType() = coordType
    @JvmStatic fun setCoordType(type: CoordType) { coordType = type }
}
