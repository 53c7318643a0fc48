/*
 * A closable handle, usable as a lambda, that ends one theme data subscription.
 */
package com.telnovel.tesla.data

fun interface ThemeDataSubscription : AutoCloseable {
    override fun close()
}
