// Stand-in for the Baidu navigation SDK's recommendation jump target.
package com.baidu.navisdk.api.recommendservice.alongrecommend.data.jump

data class RecommendJump(var url: String? = null)
