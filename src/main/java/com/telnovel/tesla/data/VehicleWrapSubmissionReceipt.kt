/*
 * Value record of one submission: its id, template id and status strings.
 */
package com.telnovel.tesla.data

data class VehicleWrapSubmissionReceipt(
    val submissionId: String,
    val templateId: String,
    val status: String
)
