package com.telnovel.tesla.app

/**
 * Adding a constant breaks every exhaustive when over this enum.
 */
enum class NeonManeuverArtworkKind {
    PROJECT_ASSET,
    NONE,
}
