/*
 * Keeps one process-wide page background repository, created lazily with double-checked locking.
 * The repository gets the application context, a client version, a fixed code string and a factory
 * for remote clients.
 */
package com.telnovel.tesla.app

import android.content.Context

import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.PublicPageBackgroundRemoteClient
import com.telnovel.tesla.network.UrlConnectionHttpTransport

internal object PageBackgroundRuntime {
    /**
     * Volatile lets the unlocked fast path see a fully published reference.
     */
    @Volatile
    private var repository: PageBackgroundRepository? = null

    fun repository(context: Context): PageBackgroundRepository {
        val current = repository
        if (current != null) {
            return current
        }
        // The second check under the lock stops two threads from both building a repository.
        return synchronized(this) {
            val locked = repository
            if (locked != null) {
                locked
            } else {
                // The application context is used so the cached repository holds no shorter-lived
                // context.
                createRepository(context.applicationContext).also {
                    repository = it
                }
            }
        }
    }

    private fun createRepository(context: Context): PageBackgroundRepository {
        // With no '-' the whole string "1.5.0" is kept, while "1.5.0-beta" would become "1.5.0".
        val clientVersion = "1.5.0".substringBefore('-')
        // The base URLs are read again on each call, so a server switch affects clients built
        // later.
        val environmentProvider = {
            ApiEnvironment(
                coreBaseUrl = ApiServerSelection.coreBaseUrl(context),
                teslaBaseUrl = ApiServerSelection.teslaBaseUrl(context),
            )
        }
        return AndroidPageBackgroundRepository(
            context,
            clientVersion,
            "10505",
            {
                // Each call of this factory builds a fresh client with a 60-second read timeout,
                // and with redirects and caching off.
                PublicPageBackgroundRemoteClient(
                    environmentProvider(),
                    UrlConnectionHttpTransport(
                        readTimeoutMillis = 60_000,
                        followRedirects = false,
                        useCaches = false,
                    ),
                )
            },
        )
    }
}
