// Stand-in for the Baidu navigation SDK's along-route recommendation style.
package com.baidu.navisdk.api.recommendservice.alongrecommend.data.style

data class AlongRecommendStyle(var styleId: Int = 0)
