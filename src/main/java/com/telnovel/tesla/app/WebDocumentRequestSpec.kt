/*
 * Describes a web document to load; by default it trusts no extra hosts and enables JavaScript.
 */
package com.telnovel.tesla.app

data class WebDocumentRequestSpec(
    val title: String,
    val url: String,
    val additionalTrustedHosts: Set<String> = emptySet(),
    val javaScriptEnabled: Boolean = true
)
