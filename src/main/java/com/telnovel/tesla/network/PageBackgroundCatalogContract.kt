/*
 * Pairs a catalog revision with its backgrounds, which the decoder sorts by priority, then by id.
 */
package com.telnovel.tesla.network

data class PageBackgroundCatalogContract(
    val revision: String,
    val backgrounds: List<PageBackgroundContract>,
)
