/*
 * Dismissing consent either asks to confirm exit or exits directly.
 */
package com.telnovel.tesla.app

internal enum class LegalConsentDismissResult {
    SHOW_EXIT_CONFIRMATION,
    EXIT_APPLICATION
}
