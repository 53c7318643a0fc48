/*
 * A function object that maps any value, including null, to null.
 */
package com.telnovel.tesla.app

private object NullContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
