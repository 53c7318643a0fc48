/*
 * Decides whether an appearance change may be applied, from repository, renderer and busy state
 * plus the current wrap choice.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleWrap

object VehicleAppearancePolicy {
    fun canApply(
        repositoryAvailable: Boolean,
        rendererReady: Boolean,
        selectedWrap: VehicleWrap?,
        preparedWrap: PreparedVehicleWrap?,
        colorMode: Boolean,
        busy: Boolean
    ): Boolean {
        // These gates hold in both modes, so paint mode still needs a ready renderer and no busy
        // work.
        if (!repositoryAvailable || !rendererReady || busy) return false
        if (colorMode) return true
        if (selectedWrap == null) return false
        // A prepared wrap counts only if its id, template and asset version all match the
        // selection. For example, the same id with an older asset version gives false, and so does
        // a null prepared wrap.
        return preparedWrap?.let { prepared ->
            prepared.wrapId == selectedWrap.id &&
                prepared.templateId == selectedWrap.templateId &&
                prepared.assetVersion == selectedWrap.assetVersion
        } ?: false
    }
}
