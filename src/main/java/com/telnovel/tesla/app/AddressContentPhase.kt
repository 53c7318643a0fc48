/*
 * Loading phases of address content: idle, loading, or a content, empty or error result.
 */
package com.telnovel.tesla.app

internal enum class AddressContentPhase {
    IDLE,
    LOADING,
    CONTENT,
    EMPTY,
    ERROR
}
