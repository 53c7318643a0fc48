/*
 * Groups the seven display strings used by the language selection screen into one value.
 */
package com.telnovel.tesla.app

internal data class LanguageSelectionCopy(
    val pageTitle: String,
    val back: String,
    val followSystem: String,
    val selected: String,
    val updateTitle: String,
    val updateMessage: String,
    val confirm: String
)
