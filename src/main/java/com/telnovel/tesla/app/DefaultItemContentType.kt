/*
 * Content-type function that returns null for any item, ignoring its value.
 */
package com.telnovel.tesla.app

object DefaultItemContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
