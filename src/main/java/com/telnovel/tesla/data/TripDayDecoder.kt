/*
 * Wraps TripJsonCodec.decodeDay as a plain function, so day pages decode wherever a
 * String-to-result function is expected.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.TripDayPage
import com.telnovel.tesla.network.JsonDecodeResult
import com.telnovel.tesla.network.TripJsonCodec

private class TripDayDecoder(
    private val codec: TripJsonCodec,
) : (String) -> JsonDecodeResult<TripDayPage> {
    override fun invoke(json: String): JsonDecodeResult<TripDayPage> = codec.decodeDay(json)
}
