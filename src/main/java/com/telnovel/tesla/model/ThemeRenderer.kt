package com.telnovel.tesla.model

/**
 * The two renderer kinds a theme can use: native or web.
 */
enum class ThemeRenderer {
    NATIVE,
    WEB
}
