/*
 * Forwards each map of native fields to the diagnostics object's nativeFields method.
 */
package com.telnovel.tesla.app

private class NativeFieldsCallback(
    private val diagnostics: BaiduNavigationStepDiagnostics,
) : (Map<String, Any?>) -> Unit {
    override fun invoke(fields: Map<String, Any?>) {
        diagnostics.nativeFields(fields)
    }
}
