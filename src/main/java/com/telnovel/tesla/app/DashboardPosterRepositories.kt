/*
 * Keeps one DashboardPosterRepository per poster cache directory for the life of the process.
 * Callers that ask for the same environment therefore share its download locks and disk-write
 * lock, and each repository fetches posters by HTTP GET through a consent-aware transport.
 */
package com.telnovel.tesla.app

import android.content.Context
import com.telnovel.tesla.network.HttpMethod
import com.telnovel.tesla.network.HttpRequest
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import java.io.File
import java.util.LinkedHashMap

internal object DashboardPosterRepositories {
    /**
     * Keyed by the per-environment directory, so environment strings that differ only by trailing
     * slashes map to the same entry.
     */
    private val repositories = LinkedHashMap<File, DashboardPosterRepository>()

    @Synchronized
    fun get(context: Context, environment: String): DashboardPosterRepository {
        // Only the application context is captured in the stored lambdas, so a cached repository
        // never keeps the context that was passed in.
        val applicationContext = context.applicationContext
        val root = dashboardPosterDirectory(applicationContext.cacheDir, environment)
        return repositories.getOrPut(root) {
            val privacyConsent = AndroidLegalConsentStore(applicationContext)
            // Redirects are not followed, and any status other than 200 throws
            // IllegalStateException from check, so load gets no body to decode.
            DashboardPosterRepository(
                root = root,
                hasAcceptedPolicy = privacyConsent::hasAcceptedCurrentPolicy,
                fetch = { poster ->
                    val response = LegalConsentHttpTransport(
                        delegate = UrlConnectionHttpTransport(
                            followRedirects = false,
                            maximumResponseBytes = poster.maximumBytes,
                        ),
                        context = applicationContext,
                    ).execute(HttpRequest(method = HttpMethod.GET, url = poster.url))
                    check(response.statusCode == 200)
                    response.body
                },
            )
        }
    }
}
