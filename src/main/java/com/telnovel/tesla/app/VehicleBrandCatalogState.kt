/*
 * Holds the brand and model catalog with separate loading and error flags for each list.
 */
package com.telnovel.tesla.app

internal data class VehicleBrandCatalogState(
    val brands: List<VehicleBrand> = emptyList(),
    val models: List<OtherVehicleModel> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val hasModels: Boolean = false,
    val modelError: String? = null,
    val isModelsLoading: Boolean = false,
) {
    /**
     * Both identifier and brand must match; otherwise this returns null.
     */
    fun selectedModel(brand: String?, identifier: String?): OtherVehicleModel? =
        models.firstOrNull { it.identifier == identifier && it.brand == brand }

    /**
     * For example, hasModels false and modelError null gives true even while isModelsLoading is
     * false.
     */
    fun waitingForModelCatalog(identifier: String?): Boolean =
        identifier != null && (isModelsLoading || (!hasModels && modelError == null))
}
