package com.telnovel.tesla.app

import com.telnovel.tesla.model.MapCoordinate

/**
 * owner is typed Any, so any object may accompany begin.
 */
class BaiduMapPointSelection(
    val owner: Any,
    // Starts a selection and returns the callback that receives the picked point.
    val begin: () -> ((MapCoordinate) -> Unit)?,
)
