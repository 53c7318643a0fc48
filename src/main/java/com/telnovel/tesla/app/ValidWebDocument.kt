/*
 * Holds a web document URL, its primary origin and additional host names.
 */
package com.telnovel.tesla.app

data class ValidWebDocument(
    val url: String,
    val primaryOrigin: WebDocumentOrigin,
    val additionalHosts: Set<String>,
)
