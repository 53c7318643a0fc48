/*
 * Shows a fixed snackbar and suspends until it is dismissed.
 */
package com.telnovel.tesla.app

import androidx.compose.material3.SnackbarHostState

suspend fun showLinkAccountSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("请先完成 Tesla 账号授权")
}
