/*
 * Lists the five kinds of symbol the dual-dial navigation presentation can show.
 */
package com.telnovel.tesla.app

internal enum class MusicDualDialNavigationSymbol {
    PROJECT_ASSET,
    GEAR,
    ROUTE_VECTOR,
    PROMPT_PAPERPLANE_VECTOR,
    PREPARING_PAPERPLANE_CIRCLE_VECTOR,
}
