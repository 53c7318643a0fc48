/*
 * Checks the bundled Vehicle Lab model end to end: the catalog, the profile lookups and the
 * decoded GLB. It also checks the two tests decode applies, a SHA-256 match against the profile
 * and a GLB header check, with the hash compared first.
 */
package com.telnovel.tesla.vehiclelab

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VehicleLabAssetsTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun bundledModelPassesCatalogHashAndGlbChecks() {
        val model = VehicleLabAssets.catalog(context).single()
        assertEquals(VehicleLabAssets.BundledModelIdentifier, model.identifier)
        assertEquals("modely-2025-premium", VehicleLabAssets.templateIdentifier(context, model))
        assertEquals(0.8f, VehicleLabAssets.colorPipeline(context).exposureDivisor, 1e-6f)
        val asset = VehicleLabAssets.load(context, model, includeCharging = true)
        assertEquals(listOf("Body"), asset.nodes.map { it.getString("name") })
        assertEquals(4, asset.textures.getValue(0).width)
        // Capacity equal to remaining means the buffer is handed over with position 0 and its
        // limit at the end.
        assertEquals(asset.bytes.capacity(), asset.bytes.remaining())
        assertEquals(null, asset.charging)
        val other = LabModel("modely-2025-standard", "Model Y")
        // A model that is not in the bundle must fail with this user-facing message.
        assertEquals("该车型需要下载，请联网后重试", assertThrows(IllegalArgumentException::class.java) { VehicleLabAssets.load(context, other) }.message)
    }

    @Test
    fun changedBytesFailTheHashAndABadHeaderFailsTheGlbCheck() {
        val name = "vehicle_lab/models/${VehicleLabAssets.BundledModelIdentifier}"
        val glb = context.assets.open("$name.glb").use { it.readBytes() }
        val profile = JSONObject(context.assets.open("$name.json").bufferedReader().use { it.readText() })
        // Changing one byte breaks the SHA-256 match, so decode fails on the hash.
        glb[0] = 'x'.code.toByte()
        assertEquals("模型校验失败", assertThrows(IllegalArgumentException::class.java) { VehicleLabAssets.decode(context, glb, profile) }.message)
        val digest = MessageDigest.getInstance("SHA-256").digest(glb).joinToString("") { "%02x".format(it) }
        // Writing the new lower-case hex digest into the profile lets the hash pass. That leaves
        // the changed header byte for the GLB check to reject.
        profile.getJSONObject("androidExport").put("glbSHA256", digest)
        assertEquals("GLB 格式错误", assertThrows(IllegalArgumentException::class.java) { VehicleLabAssets.decode(context, glb, profile) }.message)
    }
}
