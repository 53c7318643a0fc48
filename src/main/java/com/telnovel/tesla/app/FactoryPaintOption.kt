package com.telnovel.tesla.app

/** A factory paint colour with its ARGB value. */
data class FactoryPaintOption(
    val id: String,
    val displayName: String,
    val argb: Long,
)
