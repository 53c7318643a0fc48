/*
 * Represents a vehicle command's outcome: a timestamped success, or a failure with a reason code
 * and a retry flag.
 */
package com.telnovel.tesla.model

import java.time.Instant

sealed interface VehicleCommandResult {
    data class Success(
        val action: String,
        val completedAt: Instant
    ) : VehicleCommandResult

    data class Failure(
        val action: String,
        val reasonCode: String,
        val retryable: Boolean
    ) : VehicleCommandResult
}
