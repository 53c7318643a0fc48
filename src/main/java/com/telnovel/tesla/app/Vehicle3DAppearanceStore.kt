/*
 * Stores per-vehicle 3D appearance choices (lab model, paint colour and wrap) in private
 * SharedPreferences and resolves which lab model to show. Keys are scoped by VIN; wrap and factory
 * entries also carry the API environment name, while user model and paint keys do not.
 * selectedModel tries, in order, the user's saved model, the factory model, an automatic profile
 * guess and a fixed fallback identifier, and it records factory data when given a matching
 * configuration. Every save bumps revision so observers redraw, and clears the trip widget's
 * cached appearance for that VIN.
 */
package com.telnovel.tesla.app

import android.content.Context
import com.telnovel.tesla.model.VehicleAppearanceSelection
import com.telnovel.tesla.model.VehicleFactoryConfiguration
import com.telnovel.tesla.model.VehicleWrap
import com.telnovel.tesla.model.VehicleWrapAccess
import com.telnovel.tesla.vehiclelab.LabModel
import com.telnovel.tesla.vehiclelab.VehicleLabAssets
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

internal object Vehicle3DAppearanceStore {
    private const val Preferences = "vehicle_3d_appearance"
    /**
     * ARGB colour used when neither a user paint nor a factory paint has been stored.
     */
    private const val DefaultPaint = 0xFFF2F2F2L
    /**
     * StateFlow emits only when its value changes, so each save increments this counter to give
     * collectors a new value.
     */
    private val changes = MutableStateFlow(0)
    val revision: StateFlow<Int> = changes.asStateFlow()
    data class SavedWrap(val wrap: VehicleWrap, val texturePath: String)

    // Anything that is not a 17-character VIN shares the "default" entry.
    private fun key(vin: String?, field: String): String = "${vin?.takeIf { it.length == 17 } ?: "default"}.$field"
    /**
     * A 12-character VIN, for example, yields the environment name followed by "default.wrap", so
     * it shares one wrap slot with every other non-VIN vehicle in that environment.
     */
    private fun wrapKey(context: Context, vin: String?): String = "${ApiServerSelection.environmentName(context)}.${key(vin, "wrap")}"
    private fun factoryKey(context: Context, vin: String?, field: String): String = "${ApiServerSelection.environmentName(context)}.${key(vin, "factory.$field")}"

    /**
     * The user's paint wins, then the factory paint for the current environment, then
     * DefaultPaint.
     */
    fun savedPaint(context: Context, vin: String?): Long =
        context.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
            .getLong(key(vin, "paint"), context.getSharedPreferences(Preferences, Context.MODE_PRIVATE).getLong(factoryKey(context, vin, "paint"), DefaultPaint))

    /**
     * Returns null when nothing is stored, the JSON is malformed or any field is missing, because
     * runCatching turns the parse exception into null. Access is always restored as VIP, and the
     * fifth constructor argument is always empty.
     */
    fun savedWrap(context: Context, vin: String?): SavedWrap? {
        val preference = context.getSharedPreferences(Preferences, Context.MODE_PRIVATE).getString(wrapKey(context, vin), null)
            ?: return null
        return runCatching {
            val payload = JSONObject(preference)
            SavedWrap(
                VehicleWrap(
                    payload.getString("id"), payload.getString("name"), payload.getString("category"),
                    payload.getString("previewUrl"), "", payload.getString("templateId"),
                    VehicleWrapAccess.VIP, payload.getString("assetVersion")
                ),
                payload.getString("texturePath")
            )
        }.getOrNull()
    }

    fun models(context: Context): List<LabModel> = VehicleLabAssets.catalog(context)

    private fun automaticProfiles(
        context: Context,
        models: List<LabModel>
    ): List<AutomaticVehicleProfile> {
        // The asset is reopened and decoded on every call, and only profiles whose identifier
        // exists in the given catalog are kept.
        val decoded = context.assets.open("vehicle_model_automatic_profiles.json")
            .bufferedReader().use { decodeAutomaticVehicleProfiles(it.readText()) }
        return decoded.filter { profile ->
            models.any { model -> model.identifier == profile.identifier }
        }
    }

    fun automaticModel(
        context: Context,
        vin: String,
        models: List<LabModel>,
        configuration: VehicleFactoryConfiguration?
    ): LabModel? {
        val preferences = context.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
        // A configuration for this VIN overrides any stored factory model. Otherwise a stored
        // factory model is used only if it is still in the catalog, and failing that the model is
        // guessed from the VIN alone.
        val identifier = if (configuration?.vin == vin) {
            automaticVehicleModel(vin, configuration, automaticProfiles(context, models))
        } else {
            preferences.getString(factoryKey(context, vin, "model"), null)
                ?.takeIf { saved -> models.any { it.identifier == saved } }
                ?: automaticVehicleModel(vin, null, automaticProfiles(context, models))
        }
        return models.firstOrNull { it.identifier == identifier }
    }

    fun selectedModel(
        context: Context,
        vin: String?,
        models: List<LabModel>,
        configuration: VehicleFactoryConfiguration? = null
    ): LabModel {
        // Throws IllegalArgumentException on an empty catalog, which the final first() call below
        // relies on.
        require(models.isNotEmpty()) { "车辆模型目录为空" }
        val preferences = context.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
        val profiles = automaticProfiles(context, models)
        val factoryConfiguration = configuration?.takeIf { it.vin == vin }
        val factoryIdentifier = factoryConfiguration?.let {
            automaticVehicleModel(it.vin, it, profiles)
        }
        // Side effect: a matching configuration writes the factory model and, when
        // factoryVehiclePaint yields a colour, the factory paint, before any lookup happens.
        factoryIdentifier?.let {
            preferences.edit().putString(factoryKey(context, vin, "model"), it).apply {
                factoryVehiclePaint(factoryConfiguration?.exteriorColor)?.let { color ->
                    putLong(factoryKey(context, vin, "paint"), color)
                }
            }.apply()
        }
        // A user-chosen model takes precedence even over a freshly derived factory model.
        val savedIdentifier = preferences.getString(key(vin, "model"), null)
        models.firstOrNull { it.identifier == savedIdentifier }?.let { return it }
        val factoryModelIdentifier = factoryIdentifier
            ?: preferences.getString(factoryKey(context, vin, "model"), null)
        models.firstOrNull { it.identifier == factoryModelIdentifier }?.let { return it }
        // A null VIN becomes an empty string here, leaving the guess to the profiles alone.
        val identifier = automaticVehicleModel(vin.orEmpty(), null, profiles)
            ?: "modely-2025-premium-crossflow-19"
        // Throws NoSuchElementException if the fixed fallback identifier is not in the catalog.
        return models.firstOrNull { it.identifier == identifier } ?: models
            .first { it.identifier == "modely-2025-premium-crossflow-19" }
    }

    /**
     * Choosing a paint removes any saved wrap, so the returned selection has no wrap id.
     */
    fun savePaint(context: Context, vin: String?, modelId: String, argb: Long): VehicleAppearanceSelection {
        context.getSharedPreferences(Preferences, Context.MODE_PRIVATE).edit()
            .putString(key(vin, "model"), modelId).putLong(key(vin, "paint"), argb)
            .remove(wrapKey(context, vin)).apply()
        changes.value += 1
        TodayTripWidgetStore.clearAppearance(context, vin)
        return VehicleAppearanceSelection(modelId, argb, null)
    }

    fun saveWrap(context: Context, vin: String?, modelId: String, wrap: VehicleWrap, prepared: PreparedVehicleWrap,
        restoreAutomaticModel: Boolean = false): VehicleAppearanceSelection {
        // The prepared texture must belong to exactly this wrap, template and asset version,
        // otherwise IllegalArgumentException is thrown.
        require(wrap.id == prepared.wrapId && wrap.templateId == prepared.templateId && wrap.assetVersion == prepared.assetVersion)
        require(File(prepared.textureImagePath).isFile) { "车衣贴图不存在" }
        val payload = JSONObject().put("id", wrap.id).put("name", wrap.name).put("category", wrap.category)
            .put("previewUrl", wrap.previewUrl).put("templateId", prepared.templateId)
            .put("assetVersion", wrap.assetVersion ?: "").put("texturePath", prepared.textureImagePath)
        context.getSharedPreferences(Preferences, Context.MODE_PRIVATE).edit().apply {
            // Clearing the user model makes selectedModel fall through to the factory entry, which
            // is set to modelId here.
            if (restoreAutomaticModel) {
                remove(key(vin, "model"))
                putString(factoryKey(context, vin, "model"), modelId)
            } else {
                putString(key(vin, "model"), modelId)
            }
        }
            .putString(wrapKey(context, vin), payload.toString()).apply()
        changes.value += 1
        TodayTripWidgetStore.clearAppearance(context, vin)
        // Paint comes from the savedPaint fallback chain, because saving a wrap leaves paint
        // unchanged.
        return VehicleAppearanceSelection(modelId, savedPaint(context, vin), wrap.id)
    }
}
