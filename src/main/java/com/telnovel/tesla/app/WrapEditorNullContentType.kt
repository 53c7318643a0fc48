/*
 * Ignores its argument and returns null, whatever value it receives.
 */
package com.telnovel.tesla.app

private object WrapEditorNullContentType : (Any) -> Any? {
    override fun invoke(value: Any): Any? = null
}
