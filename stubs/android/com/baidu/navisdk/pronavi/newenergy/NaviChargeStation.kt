// Stand-in for the Baidu navigation SDK's charge-station UI context.
package com.baidu.navisdk.pronavi.newenergy

import com.baidu.navisdk.pronavi.ui.base.RGUiContext

class ChargeStationContext : RGUiContext()
