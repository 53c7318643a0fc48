/*
 * A function object that returns null for every item, whatever its value.
 */
package com.telnovel.tesla.app

private object NullItemProvider : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
