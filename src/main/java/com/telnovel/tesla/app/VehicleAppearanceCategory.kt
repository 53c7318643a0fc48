package com.telnovel.tesla.app

/**
 * Vehicle appearance category.
 *
 * @property id Category ID.
 * @property name Category name.
 * @property priority Category priority.
 * @property isSystem Whether this is a system category.
 * @property wrapCount Number of wraps in this category.
 */
data class VehicleAppearanceCategory(
    val id: String,
    val name: String,
    val priority: Int = 0,
    val isSystem: Boolean = false,
    val wrapCount: Int = 0
)
