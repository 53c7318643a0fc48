// Stand-in for the Baidu navigation SDK's accident recommendation colours.
package com.baidu.navisdk.api.recommendservice.accident.data

data class AccidentBgColor(var dayColor: String? = null, var nightColor: String? = null)
