/*
 * Tells a factory paint choice apart from a custom one.
 */
package com.telnovel.tesla.app

internal enum class PaintSelectionMode {
    FACTORY,
    CUSTOM,
}
