/*
 * A suspending function type that ignores its nullable string argument and always returns null.
 */
package com.telnovel.tesla.vehicleble

class StringNullHandler : suspend (String?) -> Nothing? {
    override suspend fun invoke(ignored: String?): Nothing? = null
}
