/*
 * Background choice: an option id defaulting to "asset-01", plus an optional custom URI.
 */
package com.telnovel.tesla.model

data class PageBackgroundPreference(
    val optionId: String = "asset-01",
    val customUri: String? = null,
)
