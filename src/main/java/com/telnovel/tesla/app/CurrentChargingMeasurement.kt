package com.telnovel.tesla.app

/** A formatted reading with its unit, or "--" when there is none. */
data class CurrentChargingMeasurement(val value: String)
