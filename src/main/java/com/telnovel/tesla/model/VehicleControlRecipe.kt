/*
 * Names three climate recipes with identifiers and mode numbers, and checks a catalog to tell
 * whether one is active, returning null when that cannot be told.
 */
package com.telnovel.tesla.model

enum class VehicleControlRecipe(
    val identifier: String,
    private val mode: Int
) {
    KEEP_TEMPERATURE("keep_temperature", 1),
    PET_MODE("pet_mode", 2),
    CAMP_MODE("camp_mode", 3);

    fun activeIn(catalog: VehicleControlCatalog?): Boolean? {
        catalog ?: return null
        val state = catalog.state ?: return null
        // Without climateKeeperMode, the state of the control whose action matches this identifier
        // decides, and a missing control or non-Boolean state yields null.
        if (!state.containsKey("climateKeeperMode")) {
            val active = catalog.controls
                .firstOrNull { it.action == identifier }
                ?.state
            return active as? Boolean
        }
        val currentMode = when (val raw = state["climateKeeperMode"]) {
            is Number -> raw.toInt().takeIf {
                // Only whole numbers 0 to 3 count, so 2.5 gives null rather than mode 2.
                it in 0..3 && raw.toDouble() == it.toDouble()
            }

            is String -> when (raw.trim().lowercase()) {
                "0", "off", "none" -> 0
                "1", "on", "keep" -> 1
                "2", "dog", "pet" -> 2
                "3", "camp" -> 3
                else -> null
            }

            else -> null
        } ?: return null
        // Mode 0 matches no recipe, so every recipe reads as inactive.
        return currentMode == mode
    }

    companion object {
        val keepTemperatureCelsius: IntRange = 15..28

        fun fromIdentifier(identifier: String): VehicleControlRecipe? =
            entries.firstOrNull { it.identifier == identifier }
    }
}
