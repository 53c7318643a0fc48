/*
 * Names the two kinds of legal document: terms and privacy.
 */
package com.telnovel.tesla.app

internal enum class LegalDocumentKind {
    TERMS,
    PRIVACY,
}
