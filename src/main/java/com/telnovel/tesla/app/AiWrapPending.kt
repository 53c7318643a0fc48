/*
 * Holds a pending request keyed by id; templateId and vin default to empty.
 */
package com.telnovel.tesla.app

internal data class AiWrapPending(
    val requestId: String,
    val keyword: String,
    val templateId: String = "",
    val vin: String = "",
)
