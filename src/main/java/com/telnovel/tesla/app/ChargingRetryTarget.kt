/*
 * Names which load a retry repeats: history, live status, detail or samples.
 */
package com.telnovel.tesla.app

internal enum class ChargingRetryTarget { HISTORY, LIVE_STATUS, DETAIL, SAMPLES }
