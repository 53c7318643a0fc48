package com.telnovel.tesla.app

/** Vehicle identity for wrap generation. */
data class AiWrapVehicleProfile(
    val modelId: String,
    val templateId: String,
)
