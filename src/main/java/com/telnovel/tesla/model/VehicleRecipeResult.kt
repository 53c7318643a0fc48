/*
 * The result of a command recipe: an overall outcome, a status for each command's step, and an
 * optional error code.
 */
package com.telnovel.tesla.model

data class VehicleRecipeResult(
    val outcome: Outcome,
    val steps: List<Step> = emptyList(),
    val errorCode: String? = null
) {
    enum class Outcome { SUCCEEDED, PARTIAL, FAILED, UNKNOWN }

    data class Step(val command: String, val status: Status, val errorCode: String?) {
        enum class Status { SUCCEEDED, FAILED, SKIPPED, UNKNOWN }
    }
}
