/*
 * Gives null for any value, so no item gets a distinct content type.
 */
package com.telnovel.tesla.app

private object NoContentType : (Any?) -> Nothing? { override fun invoke(value: Any?): Nothing? = null }
