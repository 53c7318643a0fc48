/*
 * Bundles one loaded asset: bytes, profile and document JSON, nodes, controls, textures by index
 * and optional charging data.
 */
package com.telnovel.tesla.vehiclelab

import android.graphics.Bitmap

import java.nio.ByteBuffer

import org.json.JSONObject

internal data class LabAsset(
    val bytes: ByteBuffer,
    val profile: JSONObject,
    val nodes: List<JSONObject>,
    val controls: List<LabControl>,
    val document: JSONObject,
    val textures: Map<Int, Bitmap>,
    val charging: LabChargingAsset? = null,
)
