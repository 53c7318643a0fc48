package com.telnovel.tesla.network

data class ApiEnvironment(
    val coreApiBaseUrl: String,
    val teslaServiceBaseUrl: String
) {
    fun coreUrl(endpoint: ApiEndpoint): String =
        "${coreApiBaseUrl.trimEnd(*charArrayOf())}/${endpoint.relativePath}"

    fun teslaUrl(endpoint: ApiEndpoint): String =
        "${teslaServiceBaseUrl.trimEnd(*charArrayOf())}/${endpoint.relativePath}"
}
