/*
 * The three load states: loading, ready and error.
 */
package com.telnovel.tesla.app

internal enum class MapLibreAddressStatus {
    LOADING,
    READY,
    ERROR,
}
