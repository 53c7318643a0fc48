package com.telnovel.tesla.app

// Passes only when a value is present.
internal val vehicleBrandSelectionPresenceCheck: suspend (Int?) -> Boolean = { it != null }
