/*
 * Holds the localized strings shown on the orientation selection page.
 */
package com.telnovel.tesla.app

internal data class OrientationSelectionCopy(
    val pageTitle: String,
    val back: String,
    val selected: String,
    val followSystem: String,
    val alwaysLandscape: String,
    val alwaysPortrait: String,
)
