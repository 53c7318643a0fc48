/*
 * Holds a list of lane image asset names; the separator, recommended indexes and file paths
 * default to null or empty.
 */
package com.telnovel.tesla.model

data class LaneGuidanceSnapshot(
    val imageAssetNames: List<String>,
    val separatorAssetName: String? = null,
    val recommendedIndexes: List<Int> = emptyList(),
    val imageFilePaths: List<String> = emptyList(),
)
