/*
 * Builds full URLs by joining one of two base URLs with an endpoint's relative path.
 */
package com.telnovel.tesla.network

internal data class ApiEnvironment(
    val coreBaseUrl: String,
    val teslaBaseUrl: String
) {
    /**
     * The join inserts one slash. ApiEndpoint guarantees the path has no leading slash.
     */
    fun coreUrl(endpoint: ApiEndpoint): String =
        "${coreBaseUrl.trimEnd(*charArrayOf())}/${endpoint.relativePath}"

    fun teslaUrl(endpoint: ApiEndpoint): String =
        "${teslaBaseUrl.trimEnd(*charArrayOf())}/${endpoint.relativePath}"
}
