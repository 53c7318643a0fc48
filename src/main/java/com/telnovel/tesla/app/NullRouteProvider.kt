/*
 * A no-argument function object that always returns null.
 */
package com.telnovel.tesla.app

internal object NullRouteProvider : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
