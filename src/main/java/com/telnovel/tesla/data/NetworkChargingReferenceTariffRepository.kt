/*
 * Looks up a regional charging unit price for a map position. The coordinate is first converted to
 * WGS84, then sent with the installation's public key identity, and the response is decoded into a
 * single price.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.network.ChargingReferenceTariffJsonCodec
import com.telnovel.tesla.network.CoreEndpoints
import com.telnovel.tesla.network.InstallationPublicIdentity
import com.telnovel.tesla.network.TeslaApiExecutor
import java.util.Locale

internal class NetworkChargingReferenceTariffRepository(
    private val client: TeslaApiExecutor,
    private val installationIdentity: InstallationPublicIdentity,
) : ChargingReferenceTariffRepository {
    override suspend fun unitPrice(coordinate: MapCoordinate): Double {
        val wgs84 = CoordinateTransforms.convert(coordinate, CoordinateSystem.WGS84)
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale, so a
        // latitude of 31.2304 is sent as 31.23040000 and never as 31,23040000.
        val response = client.execute(
            CoreEndpoints.regionalChargingTariff,
            mapOf(
                "lat" to String.format(Locale.ROOT, "%.8f", wgs84.latitude),
                "lon" to String.format(Locale.ROOT, "%.8f", wgs84.longitude),
                "coordinate_type" to "wgs84",
                "device_auth_key_id" to installationIdentity.keyId,
                "device_auth_public_key" to installationIdentity.publicKeyBase64Url,
            ),
        )
        return response.decode(ChargingReferenceTariffJsonCodec::decodeUnitPrice)
    }
}
