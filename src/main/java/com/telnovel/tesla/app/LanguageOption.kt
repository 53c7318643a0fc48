/*
 * Pairs a language tag, which may be null, with its display title.
 */
package com.telnovel.tesla.app

data class LanguageOption(
    val tag: String?,
    val title: String,
)
