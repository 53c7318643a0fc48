// Stand-in for the Baidu navigation SDK's edition flags: the standard (not pro) edition.
package com.baidu.navisdk

object BNCommSettingParamHelper {
    @JvmStatic fun isPro() = false
}
