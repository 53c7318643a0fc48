/*
 * Treats valid coordinates, except exactly 0,0, as navigation destinations.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.MapCoordinate

const val FinderOAuthPrefix = "finder-navigation-"

fun MapCoordinate.isFinderNavigationDestination() = isValid && (latitude != 0.0 || longitude != 0.0)
