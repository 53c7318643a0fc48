/*
 * Stages of a web theme package: absent, being fetched, usable or failed.
 */
package com.telnovel.tesla.app

enum class WebThemePackagePhase {
    NOT_INSTALLED,
    DOWNLOADING,
    READY,
    FAILED
}
