/*
 * Pairs a store tab's category list with its default category string.
 */
package com.telnovel.tesla.app

internal data class DashboardStoreTab(
    val defaultCategory: String,
    val categories: List<DashboardStoreCategory>,
)
