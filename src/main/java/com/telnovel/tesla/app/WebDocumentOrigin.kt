/*
 * Holds a host and port; as a data class, equality compares both fields.
 */
package com.telnovel.tesla.app

data class WebDocumentOrigin(val host: String, val port: Int)
