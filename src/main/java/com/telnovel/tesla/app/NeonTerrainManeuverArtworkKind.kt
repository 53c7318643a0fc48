/*
 * Lists the two artwork kinds: a project asset, or none.
 */
package com.telnovel.tesla.app

enum class NeonTerrainManeuverArtworkKind {
    PROJECT_ASSET,
    NONE
}
