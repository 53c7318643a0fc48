/*
 * Origins a configuration snapshot can have; only REMOTE enables the trial.
 */
package com.telnovel.tesla.app

internal enum class AppConfigSource {
    EMPTY,
    BUNDLED,
    LEGACY_CACHE,
    CACHE,
    REMOTE,
}
