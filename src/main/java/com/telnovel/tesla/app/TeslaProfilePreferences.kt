/*
 * Reads and writes a single nullable string preference value.
 */
package com.telnovel.tesla.app

internal interface TeslaProfilePreferences {
    fun read(): String?
    fun write(value: String?)
}
