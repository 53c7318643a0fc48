/*
 * Holds cloud-key recovery flags and an optional error, each defaulting to false or null.
 */
package com.telnovel.tesla.data

data class CloudKeyRecoveryState(val pending: Boolean = false, val busy: Boolean = false, val error: String? = null, val canRetryTesla: Boolean = false)
