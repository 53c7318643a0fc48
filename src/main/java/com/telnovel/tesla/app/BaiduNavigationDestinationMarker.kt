package com.telnovel.tesla.app

import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.telnovel.tesla.R

/**
 * Vertical anchor that places the destination marker's tip on the destination point.
 */
internal const val NavigationDestinationTipAnchor = 0.88492066f

/**
 * Use with NavigationDestinationTipAnchor so the drawable's tip sits on the destination.
 */
internal fun baiduNavigationDestinationMarker(): BitmapDescriptor =
    BitmapDescriptorFactory.fromResource(R.drawable.map_navigation_destination)
