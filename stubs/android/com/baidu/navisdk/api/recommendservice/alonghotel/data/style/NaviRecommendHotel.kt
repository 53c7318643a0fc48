// Stand-in for the Baidu navigation SDK's destination recommendation style.
package com.baidu.navisdk.api.recommendservice.alonghotel.data.style

data class DestRecommendStyle(var styleId: Int = 0)
