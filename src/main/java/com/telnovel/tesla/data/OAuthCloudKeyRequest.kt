/*
 * Identity and optional VIN captured when a cloud-key check is offered.
 */
package com.telnovel.tesla.data

data class OAuthCloudKeyRequest(
    val requestId: String,
    val issuer: String,
    val subject: String,
    val authorizationGeneration: String,
    val selectedVin: String?,
)
