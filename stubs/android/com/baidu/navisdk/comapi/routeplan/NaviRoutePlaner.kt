// Stand-in for the Baidu navigation SDK's route planner control: keeps the charge recommendation mode.
package com.baidu.navisdk.comapi.routeplan

object BNRoutePlaner {
    var chargeRecommendMode = 0
        private set
    @JvmStatic fun getInstance() = this
    fun setChargeRecommendMode(mode: Int) { chargeRecommendMode = mode }
}
