/*
 * A single shared function object that takes any string and always returns null.
 */
package com.telnovel.tesla.vehicleble

object NullStringFunction : (String) -> Nothing? {
    override fun invoke(it: String): Nothing? = null
}
