// Stand-in for the Baidu navigation SDK's route tab label and transfer-tab data.
package com.baidu.navisdk.api.routeplan.data.tab

data class TabLabel(var text: String? = null, var type: Int = 0)
data class RouteTransTabInfo(var title: String? = null)
