package com.telnovel.tesla.model

/**
 * Tags where shown data comes from: live, demo, default preview, or SDK simulation.
 */
enum class PresentationSource {
    LIVE,
    DEMO,
    PREVIEW_DEFAULT,
    SDK_SIMULATION,
}
