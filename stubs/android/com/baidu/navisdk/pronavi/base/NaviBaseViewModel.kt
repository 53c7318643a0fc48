// Stand-in for the Baidu navigation SDK's guidance view model base.
package com.baidu.navisdk.pronavi.base

import com.baidu.navisdk.pronavi.ui.base.RGUiContext

open class RGBaseViewModel {
    private var uiContext: RGUiContext? = null
    fun attach(context: RGUiContext) { uiContext = context; onInit() }
    fun getUiContext(): Any? = uiContext
    open fun onInit() {}
}
