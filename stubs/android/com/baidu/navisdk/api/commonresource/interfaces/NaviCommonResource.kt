// Stand-in for the Baidu navigation SDK's common-resource provider interface.
package com.baidu.navisdk.api.commonresource.interfaces

import com.baidu.navisdk.framework.ProviderManager

interface CommonResourceProvider {
    fun getTurnIconRes(event: Int): Int
    fun getGuideTurnIconRes(iconId: String?): Int
    fun register()
    fun unregister()
    companion object { val manager = ProviderManager<CommonResourceProvider>() }
}
