/*
 * Holds the request id, success flag and phone number of one phone-login authorization.
 */
package com.telnovel.tesla.app

data class PhoneLoginAuthorizationResult(
    val requestId: String,
    val successful: Boolean,
    val phone: String,
)
