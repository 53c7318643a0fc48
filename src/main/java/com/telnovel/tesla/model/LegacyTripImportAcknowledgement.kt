/*
 * Holds an import result for one client trip id with its status; the hash, server trip id,
 * reconciliation fields and error code may be null.
 */
package com.telnovel.tesla.model

data class LegacyTripImportAcknowledgement(
    val clientTripId: String,
    val contentHash: String?,
    val status: String,
    val serverTripId: String?,
    val reconciliationMethod: String?,
    val reconciliationStatus: String?,
    val errorCode: String?,
)
