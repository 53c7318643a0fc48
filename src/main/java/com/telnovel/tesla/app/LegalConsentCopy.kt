/*
 * Groups the legal consent prompt's eight strings, from title and message format to save error.
 */
package com.telnovel.tesla.app

internal data class LegalConsentCopy(
    val title: String,
    val messageFormat: String,
    val terms: String,
    val privacy: String,
    val accept: String,
    val decline: String,
    val exitApplication: String,
    val saveError: String
)
