/*
 * Lists the possible outcomes when deciding how to handle a web navigation.
 */
package com.telnovel.tesla.app

enum class WebDocumentNavigationAction {
    ALLOW_IN_WEB_VIEW,
    OPEN_EXTERNALLY,
    BLOCK_UNSAFE,
    BLOCK_UNTRUSTED_AUTOMATIC,
    BLOCK_EXTERNAL_SUBMISSION,
    BLOCK_UNTRUSTED_SUBFRAME
}
