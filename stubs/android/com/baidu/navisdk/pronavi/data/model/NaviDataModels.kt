// Stand-in for the Baidu navigation SDK's charge-station view model.
package com.baidu.navisdk.pronavi.data.model

import androidx.lifecycle.MutableLiveData

class ChargeStationViewModel {
    private val recommendSwitch = MutableLiveData<Boolean>()
    fun getRecommendSwitchLiveData() = recommendSwitch
}
