/*
 * Declares the two page background network calls: fetching the catalog with app version, build
 * number and optional ETag, and downloading one asset by URL.
 */
package com.telnovel.tesla.network

interface PageBackgroundRemoteClient {
    suspend fun fetchCatalog(appVersion: String, buildNumber: String, etag: String?): PageBackgroundHttpResult

    suspend fun fetchAsset(url: String): PageBackgroundHttpResult
}
