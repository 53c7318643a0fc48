/*
 * Enumerates four theme catalog states, with no data or behaviour attached.
 */
package com.telnovel.tesla.app

enum class ThemeCatalogPhase {
    IDLE,
    LOADING,
    READY,
    ERROR,
}
