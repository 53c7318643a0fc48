/*
 * Maximum ages in milliseconds for speed and rpm readings.
 */
package com.telnovel.tesla.data.obd

const val ObdSpeedMaximumAgeMilliseconds = 1_500L

const val ObdRpmMaximumAgeMilliseconds = 5_000L
