/*
 * Two artwork kinds: a project asset, or no artwork at all.
 */
package com.telnovel.tesla.app

internal enum class IvoryScaleArtworkKind {
    PROJECT_ASSET,
    NONE
}
