/*
 * Wraps a map of signed request parameters, keyed by name.
 */
package com.telnovel.tesla.network

data class SignedQuery(val parameters: Map<String, String>)
