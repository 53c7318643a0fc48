/*
 * Pairs a deletion target with whether it resumes a stored pending deletion.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.TeslaAccountDeletionTarget

data class TeslaAccountDeletionRequest(
    val target: TeslaAccountDeletionTarget,
    val retry: Boolean,
)
