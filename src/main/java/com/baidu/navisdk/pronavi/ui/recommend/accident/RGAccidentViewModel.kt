/*
 * Turns accident data from the AccidentRecommendModel into display data for an enlarged-map
 * recommendation. onInit subscribes enlargeRecommendData to the model's accident LiveData, and
 * each emission goes through onAccidentDataChanged, which clears the data or passes it to
 * updateEnlargeRecommend. That method checks the data, computes the remaining distance from the
 * car, writes formatted text back into the same AccidentEnlargeModel object, sets
 * enlargeRecommendSwitch from the message code and then publishes the data.
 */
package com.baidu.navisdk.pronavi.ui.recommend.accident

import com.baidu.navisdk.comapi.routeguide.BNRouteGuider
import com.baidu.navisdk.comapi.setting.BNCommSettingManager
import com.baidu.navisdk.framework.lifecycle.BNMediatorLiveData
import com.baidu.navisdk.pronavi.base.RGBaseViewModel
import com.baidu.navisdk.pronavi.data.model.recommend.accident.AccidentRecommendModel
import com.baidu.navisdk.pronavi.logic.service.recommend.accident.data.AccidentEnlargeModel
import com.baidu.navisdk.pronavi.ui.base.RGUiContext
import com.baidu.navisdk.ui.routeguide.utils.RGDistanceUtils
import com.baidu.navisdk.util.common.LogUtil
import com.baidu.navisdk.util.common.StringUtils

class RGAccidentViewModel : RGBaseViewModel() {
    companion object {
        const val ACCIDENT_TAG = "RGAccidentVM"
    }

    /**
     * A null value means there is nothing to show. Every clearing path first checks that the value
     * is not already null, so observers are not told twice.
     */
    val enlargeRecommendData: BNMediatorLiveData<AccidentEnlargeModel?> by lazy {
        BNMediatorLiveData<AccidentEnlargeModel?>()
    }

    /**
     * Written only for message codes 4369 and 4371 (true) or 4370 (false). Any other code leaves
     * the previous value in place.
     */
    val enlargeRecommendSwitch: BNMediatorLiveData<Boolean> by lazy {
        BNMediatorLiveData<Boolean>()
    }

    override fun onInit() {
        super.onInit()
        // If there is no UI context, no source is attached and neither LiveData ever gets a value
        // from this class.
        val context = getUiContext() as RGUiContext?
        if (context != null) {
            val model = context.getModel(AccidentRecommendModel::class.java)

            enlargeRecommendData.addSource(model.getAccidentData()) { t ->
                onAccidentDataChanged(this, t)
            }
        }
    }

    /**
     * 事故放大图推荐数据变化[AccidentRecommendModel]
     */
    private fun onAccidentDataChanged(viewModel: RGAccidentViewModel, accident: AccidentEnlargeModel?) {

        // Null input clears the display. Non-null input is used only while the accident recommend
        // setting is on; otherwise the display is also cleared.
        if (accident == null) {
            if (viewModel.enlargeRecommendData.value != null) {
                viewModel.enlargeRecommendData.value = null
                if (LogUtil.PRO_NAV.isOpen()) {
                    LogUtil.PRO_NAV.e(
                        ACCIDENT_TAG,
                        "handleAccidentEnlargeRecommend accidentEnlargeRecommendData is null"
                    )
                }
            }
        } else if (BNCommSettingManager.getInstance().getRGAccidentRecommendSwitch()) {
            if (LogUtil.PRO_NAV.isOpen()) {
                LogUtil.PRO_NAV.e(ACCIDENT_TAG,
                    "handleAccidentEnlargeRecommend input:" + accident.toString() + " ")
            }
            // The car's position comes from the route guider's addDist and falls back to 0 when
            // there is no guider instance.
            updateEnlargeRecommend(accident, BNRouteGuider.getInstance()?.addDist ?: 0)
        } else {
            if (viewModel.enlargeRecommendData.value != null) {
                viewModel.enlargeRecommendData.value = null
                if (LogUtil.PRO_NAV.isOpen()) {
                    LogUtil.PRO_NAV.e(ACCIDENT_TAG,
                        "handleAccidentEnlargeRecommend rgAccidentRecommendSwitch = false"
                    )
                }
            }
        }
    }

    /**
     * 解析更新放大图信息
     */
    @Synchronized
    private fun updateEnlargeRecommend(rgData: AccidentEnlargeModel, carDist: Int) {
        if (LogUtil.PRO_NAV.isOpen()) {
            LogUtil.PRO_NAV.e(
                ACCIDENT_TAG,
                "handleAccidentEnlargeRecommend recommendDatas: " + rgData.toString()
            )
        }
        // Invalid data clears anything shown earlier and stops before any field of rgData is
        // changed.
        if (!rgData.isModelValid) {
            if (enlargeRecommendData.value != null) {
                enlargeRecommendData.value = null
                if (LogUtil.PRO_NAV.isOpen()) {
                    LogUtil.PRO_NAV.e(
                        ACCIDENT_TAG,
                        "handleAccidentEnlargeRecommend recommendDatas is null"
                    )
                }
            }
            return
        }
        // Remaining distance is the accident position minus the car position. For example, 5000 -
        // 3200 = 1800 is shown, but with the car at or past 5000 the result is 0 or less, so the
        // display is cleared.
        if (rgData.accidentAddist - carDist <= 0) {
            if (enlargeRecommendData.value != null) {
                enlargeRecommendData.value = null
                if (LogUtil.PRO_NAV.isOpen()) {
                    LogUtil.PRO_NAV.e(
                        ACCIDENT_TAG,
                        "handleAccidentEnlargeRecommend accidentAddist - carDist <= 0"
                    )
                }
            }
            return
        }

        //放大图
        val dist = RGDistanceUtils.formatDistance(rgData.accidentAddist - carDist)
        // Splits the formatted distance into its number part and its unit part, which are stored
        // and used separately.
        val remainDistStr = StringUtils.getDistNumber(dist)
        val remainUnitStr = StringUtils.getDistUnit(dist)

        rgData.clearAccidentDist(dist)

        rgData.showRemainDist = remainDistStr
        rgData.showRemainDistUnit = remainUnitStr

        // Null names become empty strings, so the built content never contains the text "null".
        val startName: String = rgData.startName ?: ""
        val endName: String = rgData.endName ?: ""
        rgData.setCarAddist(carDist)

        // Content is startName + number + unit + endName. For example, names "A" and "B" with
        // distance "1.8" and unit "U" give "A1.8UB".
        val sb = StringBuilder()
        sb.clear()
        sb.append(startName)
        sb.append(remainDistStr)
        sb.append(remainUnitStr)
        sb.append(endName)
        rgData.setShowContent(sb.toString())
        if (LogUtil.PRO_NAV.isOpen()) {
            LogUtil.PRO_NAV.e(
                ACCIDENT_TAG,
                "handleAccidentEnlargeRecommend sb recommendDatas: " + rgData.toString()
            )
        }
        // 根据消息类型切换放大图开关
        val pageSwitch: Int = rgData.enlargeMapMsg
        // The switch is set before the data is published, so observers of the data see the switch
        // already updated.
        if (pageSwitch == 4369) {
            enlargeRecommendSwitch.value = true
        } else if (pageSwitch == 4371) {
            enlargeRecommendSwitch.value = true
        } else if (pageSwitch == 4370) {
            enlargeRecommendSwitch.value = false
        }
        // Publishes the same object the model emitted, now carrying the fields written above.
        enlargeRecommendData.value = rgData
    }

}
