/*
 * Returns a copy of the displayed asset whose profile sets genericVehicle and directGLB to true
 * and records the editor and portraitHome arguments.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.vehiclelab.LabAsset
import com.telnovel.tesla.vehiclelab.LabModel
import org.json.JSONObject

internal suspend fun genericVehicleAsset(
    model: LabModel,
    displayed: PreparedOtherVehicle,
    editor: Boolean,
    portraitHome: Boolean,
): LabAsset = displayed.asset.let { asset ->
    val profile = JSONObject(asset.profile.toString())
        .put("genericVehicle", true)
        .put("directGLB", true)
        .put("genericEditor", editor)
        .put("genericPortraitHome", portraitHome)
    asset.copy(profile = profile)
}
