package com.telnovel.tesla.app

import com.telnovel.tesla.R

/**
 * Maps an error code to the message resource shown on this screen. Matching is exact and
 * case-sensitive. Null and unrecognised codes fall back to phone_login_retry, and several codes
 * share one message, so distinct causes can show identical text.
 */
private fun phoneAccountErrorMessageResource(code: String?): Int = when (code) {
    "invalid_phone" -> R.string.phone_login_invalid_phone
    "phone_account_changed" -> R.string.phone_login_account_changed
    "phone_already_bound" -> R.string.phone_login_already_bound
    "phone_session_required" -> R.string.phone_login_session_required
    "phone_login_not_configured",
    "account_membership_not_enabled",
    "sms_not_configured" -> R.string.phone_login_unavailable
    "sms_delivery_failed" -> R.string.phone_login_delivery_failed
    "sms_rate_limited" -> R.string.phone_login_rate_limited
    "sms_code_invalid" -> R.string.phone_login_invalid_code
    "phone_session_save_failed" -> R.string.phone_login_save_failed
    "apple_sign_in_unavailable" -> R.string.phone_login_apple_unavailable
    "apple_sign_in_rate_limited" -> R.string.phone_login_rate_limited
    "apple_sign_in_already_bound" -> R.string.phone_login_apple_linked
    "apple_browser_unavailable" -> R.string.phone_login_browser_unavailable
    "tesla_profile_already_linked" -> R.string.phone_login_tesla_linked
    "tesla_account_deletion_requires_authorization" -> R.string.phone_login_tesla_delete
    "tesla_binding_intent_invalid" -> R.string.phone_login_binding_expired
    "tesla_identity_reauthorization_required" -> R.string.phone_login_authorization_required
    "tesla_binding_rate_limited" -> R.string.phone_login_rate_limited
    "account_login_required" -> R.string.phone_login_session_required
    else -> R.string.phone_login_retry
}
