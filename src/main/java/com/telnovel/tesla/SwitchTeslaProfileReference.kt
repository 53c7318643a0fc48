/*
 * Suspending wrapper that passes two strings, the second nullable, to MainActivity's
 * switchTeslaProfile and returns its Boolean.
 */
package com.telnovel.tesla


internal class SwitchTeslaProfileReference(private val target: MainActivity) :
    suspend (String, String?) -> Boolean {
        override suspend fun invoke(p1: String, p2: String?): Boolean = target.switchTeslaProfile(p1, p2)
    }
