/*
 * Bundles every input that decides how the Baidu map is framed into one immutable value;
 * data-class equality makes two snapshots equal only when every field, revision counters included,
 * matches.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.unit.IntSize
import com.telnovel.tesla.model.MapCoordinate

internal data class BaiduMapCamera(
    val center: MapCoordinate,
    val zoom: Float,
    val bottomUiFraction: Float,
    val topUiFraction: Float,
    val leftUiFraction: Float,
    val fitPoints: List<MapCoordinate>,
    val viewportSize: IntSize,
    val finderControlsTopPx: Float?,
    val finderFramingRevision: Long,
    val resumeRevision: Int,
)
