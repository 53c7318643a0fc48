/*
 * Chooses a charge-recommend mode on the route planner from the recommend switch and the current
 * navigation scene. The switch starts from the saved setting, then follows the view model's
 * LiveData once onCreate subscribes; each change is stored and applied at once against the current
 * scene. Scene changes pick a mode again only while the switch is on. Subclasses supply
 * isOverviewMode and report dynamic-layer readiness through setDynamicLayerReady.
 */
package com.baidu.navisdk.pronavi.newenergy.ui.charge

import android.os.Bundle
import android.view.View
import com.baidu.navisdk.comapi.routeplan.BNRoutePlaner
import com.baidu.navisdk.comapi.setting.BNCommSettingManager
import com.baidu.navisdk.pronavi.data.model.ChargeStationViewModel
import com.baidu.navisdk.pronavi.newenergy.ChargeStationContext
import com.baidu.navisdk.pronavi.ui.base.RGUiComponent
import com.baidu.navisdk.util.common.LogUtil

/**
 * 充电桩组件基类
 *
 * 功能：
 * 1. 充电推荐开关状态管理
 * 2. 接管充电算路开关
 */
abstract class RGChargeStationListBaseComponent(
    context: ChargeStationContext
) : RGUiComponent<ChargeStationContext>(context) {

    // 状态
    private var chargingRecommendSwitch: Boolean =
        BNCommSettingManager.getInstance().rgChargingRecommendSwitch
    // 由子类通过 setDynamicLayerReady 设置
    private var dynamicLayerReady: Boolean = false

    /**
     * True only when the root view exists, is VISIBLE, and a subclass has marked the layer ready;
     * a null rootView gives false.
     */
    protected fun isDynamicLayerVisible() = rootView?.visibility == View.VISIBLE &&
            dynamicLayerReady

    protected fun getDynamicLayerReady() = dynamicLayerReady

    protected fun setDynamicLayerReady(ready: Boolean) {
        dynamicLayerReady = ready
    }

    /**
     * 子类实现
     */
    abstract fun isOverviewMode(): Boolean

    // region 初始化

    override fun onCreate() {
        super.onCreate()
        // If the context has no ChargeStationViewModel, nothing is observed and the switch keeps
        // its initial setting value; observing with this as owner ties the subscription to the
        // component's lifecycle.
        context.getDataModel(ChargeStationViewModel::class.java)
            ?.let { model -> model.getRecommendSwitchLiveData().observe(this) { onRecommendSwitchChanged(it) } }
    }

    // endregion

    // region 推荐开关变化

    private fun onRecommendSwitchChanged(value: Boolean) {
        if (LogUtil.PRO_NAV.isOpen()) {
            LogUtil.PRO_NAV.e(tag, "chargingRecommendSwitch change:$chargingRecommendSwitch -> $value ")
        }
        // Stored before applying so that later onSceneChanged calls see the new value.
        chargingRecommendSwitch = value
        applyRecommendSwitch(value)
    }

    private fun applyRecommendSwitch(value: Boolean) {
        if (LogUtil.PRO_NAV.isOpen()) {
            LogUtil.PRO_NAV.e(tag, "handleSwitchChange: $value")
        }
        // Switch off always gives mode 2. Switch on in Fullview checks NearbySearch before
        // DynamicLayer; for example, with DynamicLayer present, the layer visible and ready and
        // not in overview mode, the result is mode 1, otherwise 2. Scenes other than Car3D,
        // North2D and Fullview leave the mode unchanged.
        if (value) {
            when {
                context.isCurrentScene("Car3D", "North2D") ->
                    BNRoutePlaner.getInstance().setChargeRecommendMode(3)
                context.isCurrentScene("Fullview") -> when {
                    context.hasScene("NearbySearch") ->
                        BNRoutePlaner.getInstance().setChargeRecommendMode(2)
                    context.hasScene("DynamicLayer") ->
                        if (isDynamicLayerVisible() && !isOverviewMode()) BNRoutePlaner.getInstance().setChargeRecommendMode(1)
                        else BNRoutePlaner.getInstance().setChargeRecommendMode(2)
                    else ->
                        BNRoutePlaner.getInstance().setChargeRecommendMode(1)
                }
            }
        } else {
            BNRoutePlaner.getInstance().setChargeRecommendMode(2)
        }
    }

    // endregion

    // region 场景变化

    override fun onSceneChanged(previousScene: String?, currentScene: String?, data: Bundle?) {
        super.onSceneChanged(previousScene, currentScene, data)
        // With the switch off nothing is set here; applyRecommendSwitch already set mode 2 when
        // the switch turned off.
        if (!chargingRecommendSwitch) return
        // 从动态层离开时按 3D/2D 场景处理
        if (previousScene == "DynamicLayer" && currentScene != "DynamicLayer") {
            BNRoutePlaner.getInstance().setChargeRecommendMode(3)
            return
        }
        when (currentScene) {
            "Car3D", "North2D" -> {
                BNRoutePlaner.getInstance().setChargeRecommendMode(3)
                return
            }
            "NearbySearch" -> {
                BNRoutePlaner.getInstance().setChargeRecommendMode(2)
                return
            }
            "DynamicLayer" -> {
                // A null bundle or a missing key gives 0. Only 6 together with non-overview mode
                // selects mode 1; for example, 6 in overview mode still gives 2.
                val viewsType = if (data?.containsKey("key_type_show_views") == true) {
                    data.getInt("key_type_show_views", 0)
                } else {
                    0
                }
                if (viewsType == 6 &&
                    !isOverviewMode()) {
                    BNRoutePlaner.getInstance().setChargeRecommendMode(1)
                } else {
                    BNRoutePlaner.getInstance().setChargeRecommendMode(2)
                }
                return
            }
            "Fullview" -> when {
                // Fullview decides from what hasScene reports, not from the bundle; scenes not
                // listed fall through and leave the mode unchanged.
                context.hasScene("DynamicLayer", "NearbySearch") ->
                    BNRoutePlaner.getInstance().setChargeRecommendMode(2)
                else ->
                    BNRoutePlaner.getInstance().setChargeRecommendMode(1)
            }
            else -> {}
        }
    }

    // endregion
}
