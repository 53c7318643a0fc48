/*
 * Describes one API call as an HTTP method plus a relative path. Paths that could escape or alter
 * a base URL when appended are rejected.
 */
package com.telnovel.tesla.network

internal data class ApiEndpoint(
    val method: HttpMethod,
    /**
     * Relative path without a leading slash, traversal, query string or fragment.
     */
    val relativePath: String
) {
    /**
     * For example, "/fleet/x" fails the first check, while "a/../b", "x?y=1" and "" fail the
     * second, each with IllegalArgumentException.
     */
    init {
        require(!relativePath.startsWith('/')) {
            "Endpoint must be relative to preserve the /fleet base path"
        }
        require(relativePath.isNotBlank() &&
            !relativePath.contains("..") &&
            !relativePath.contains('?') &&
            !relativePath.contains('#')) {
            "Endpoint path must not contain traversal or query fragments"
        }
    }

    /**
     * For example, "vehicles" becomes "/vehicles". The signer uses this as the path in its
     * canonical payload.
     */
    val canonicalPath: String = "/$relativePath"
}
