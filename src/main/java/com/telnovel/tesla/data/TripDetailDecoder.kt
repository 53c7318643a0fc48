/*
 * Wraps TripJsonCodec.decodeDetail as a plain function, so trip details decode wherever a
 * String-to-result function is expected.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.TripDetail
import com.telnovel.tesla.network.JsonDecodeResult
import com.telnovel.tesla.network.TripJsonCodec

private class TripDetailDecoder(
    private val codec: TripJsonCodec,
) : (String) -> JsonDecodeResult<TripDetail> {
    override fun invoke(json: String): JsonDecodeResult<TripDetail> = codec.decodeDetail(json)
}
