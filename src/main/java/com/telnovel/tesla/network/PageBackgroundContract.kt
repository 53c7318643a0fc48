/*
 * Describes one page background: identity, display name, priority, image and thumbnail assets.
 */
package com.telnovel.tesla.network

data class PageBackgroundContract(
    val id: String,
    val name: String,
    val priority: Int,
    val image: PageBackgroundAssetContract,
    val thumbnail: PageBackgroundAssetContract,
)
