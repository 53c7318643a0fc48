/*
 * Lists the load stages of a support QR image: not loaded, loading, ready, error.
 */
package com.telnovel.tesla.app

internal enum class SupportQrLoadState {
    NOT_LOADED,
    LOADING,
    READY,
    ERROR
}
