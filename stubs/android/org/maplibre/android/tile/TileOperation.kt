// Stand-in for MapLibre Android's tile events (see org/maplibre/android/MapLibre.kt).
package org.maplibre.android.tile

enum class TileOperation { RequestedFromCache, RequestedFromNetwork, LoadFromNetwork, LoadFromCache, StartParse, EndParse, Error, Cancelled, NullOp }
