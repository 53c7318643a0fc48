/*
 * Holds the terms and privacy document addresses, with built-in defaults.
 */
package com.telnovel.tesla.app

internal data class LegalConsentUrls(
    val terms: String = "https://docs.example/static/android/terms.html",
    val privacy: String = "https://docs.example/static/android/privacy.html",
)
