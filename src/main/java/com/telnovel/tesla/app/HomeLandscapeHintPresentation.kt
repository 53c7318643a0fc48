/*
 * Carries the hint's visibility and the callback that dismisses it.
 */
package com.telnovel.tesla.app

data class HomeLandscapeHintPresentation(
    val visible: Boolean,
    val dismissForDashboard: () -> Unit,
)
