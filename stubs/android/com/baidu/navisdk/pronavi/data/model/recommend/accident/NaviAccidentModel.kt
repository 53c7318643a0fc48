// Stand-in for the Baidu navigation SDK's accident recommendation data model.
package com.baidu.navisdk.pronavi.data.model.recommend.accident

import androidx.lifecycle.MutableLiveData
import com.baidu.navisdk.pronavi.logic.service.recommend.accident.data.AccidentEnlargeModel

class AccidentRecommendModel {
    private val accidentData = MutableLiveData<AccidentEnlargeModel?>()
    fun getAccidentData() = accidentData
}
