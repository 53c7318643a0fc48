/*
 * Wraps TripJsonCodec.decodeAggregate as a plain function that turns JSON into a
 * TripPeriodResponse result, using the codec given at construction.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.TripPeriodResponse
import com.telnovel.tesla.network.JsonDecodeResult
import com.telnovel.tesla.network.TripJsonCodec

private class TripPeriodDecoder(
    private val codec: TripJsonCodec,
) : (String) -> JsonDecodeResult<TripPeriodResponse> {
    override fun invoke(json: String): JsonDecodeResult<TripPeriodResponse> = codec.decodeAggregate(json)
}
