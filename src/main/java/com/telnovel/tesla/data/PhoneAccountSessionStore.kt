/*
 * Reads and writes one optional phone session keyed by a context string.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.network.PhoneAccountSession

interface PhoneAccountSessionStore {
    fun read(context: String): PhoneAccountSession?

    fun write(context: String, session: PhoneAccountSession?)
}
