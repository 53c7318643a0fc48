package com.telnovel.tesla.app

import com.baidu.navisdk.adapter.BaiduNaviManagerFactory
import com.baidu.navisdk.jni.nativecontrol.DefaultJniNavControl

/** Native bridge that is only applied on Baidu Navi SDK 8.0.3 once its library has loaded. */
internal object BaiduCompactIconBridge {
    /**
     * The library load is tried at most once. A load failure is kept as false instead of being
     * thrown.
     */
    private val loaded by lazy { runCatching { System.loadLibrary("maodou_baidu_map_display") }.isSuccess }

    fun apply(visible: Boolean): Boolean {
        // The version check runs first, so the library is only loaded on that SDK version. A false
        // result means nothing was applied.
        if (BaiduNaviManagerFactory.getBaiduNaviManager().getSDKVersion() != "8.0.3" || !loaded) return false
        return applyNative(DefaultJniNavControl.sInstance.getJniEngineAddr(), visible)
    }

    private external fun applyNative(engineAddress: Long, visible: Boolean): Boolean
}
