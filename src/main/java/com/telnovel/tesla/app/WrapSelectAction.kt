package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleWrap

private class WrapSelectAction(
    private val onAction: (VehicleAppearanceAction) -> Unit,
    private val wrap: VehicleWrap,
) : () -> Unit {
    /**
     * Click callback bound to one wrap; sends its id as the selection.
     */
    override fun invoke() {
        onAction(VehicleAppearanceAction.SelectWrap(wrap.id))
    }
}
