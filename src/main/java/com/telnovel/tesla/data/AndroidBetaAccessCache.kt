/*
 * Loads, saves or clears a stored beta lease; save accepts null.
 */
package com.telnovel.tesla.data

interface AndroidBetaAccessCache {
    fun load(): AndroidBetaLease?
    fun save(lease: AndroidBetaLease?)
    fun clear()
}
