package com.telnovel.tesla.app

import com.telnovel.tesla.ui.theme.MaodouColors

// Colour constants used by the address search screen.
// They are derived from the theme's primary text colour at different alpha levels.

private val SearchMuted = MaodouColors.primaryText.copy(alpha = 0.50f)
private val SearchSecondary = MaodouColors.primaryText.copy(alpha = 0.72f)
private val SearchDivider = MaodouColors.primaryText.copy(alpha = 0.10f)
