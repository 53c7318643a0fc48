/*
 * Declares suspend lookups that turn a coordinate or a text query, optionally biased near a
 * coordinate, into addresses; both results are nullable.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MapCoordinate

interface SystemMapGeocoder {
    suspend fun reverse(coordinate: MapCoordinate): SystemMapAddress?

    suspend fun search(
        query: String,
        near: MapCoordinate?,
    ): List<SystemMapAddress>?
}
