// Stand-in for the Baidu navigation SDK's plate constants.
package com.baidu.navisdk.api.plate.constant

object PlateConstant {
    @JvmStatic fun defaultChargeInterval() = 30
}
