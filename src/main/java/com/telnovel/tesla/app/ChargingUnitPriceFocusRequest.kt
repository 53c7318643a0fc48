/*
 * Wraps a single requestFocus call on the given FocusRequester.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.focus.FocusRequester

internal fun requestChargingUnitPriceFocus(focusRequester: FocusRequester) {
    focusRequester.requestFocus()
}
