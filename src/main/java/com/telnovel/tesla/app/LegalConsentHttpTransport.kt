/*
 * Gates an HttpTransport on policy consent: the delegate runs only after consent is confirmed, and
 * its response is returned only if consent still holds afterwards.
 */
package com.telnovel.tesla.app

import android.content.Context
import com.telnovel.tesla.network.HttpRequest
import com.telnovel.tesla.network.HttpResponse
import com.telnovel.tesla.network.HttpTransport

internal class LegalConsentHttpTransport internal constructor(
    private val delegate: HttpTransport,
    private val hasAcceptedPolicy: () -> Boolean,
) : HttpTransport {
    /**
     * Builds a new AndroidLegalConsentStore on each check, so every check reads the currently
     * stored consent.
     */
    constructor(context: Context, delegate: HttpTransport) : this(
        delegate = delegate,
        hasAcceptedPolicy = { AndroidLegalConsentStore(context).hasAcceptedCurrentPolicy() },
    )

    override suspend fun execute(request: HttpRequest): HttpResponse {
        if (!hasAcceptedPolicy()) {
            throw IllegalStateException("privacy_consent_required")
        }
        val response = delegate.execute(request)
        // Consent may have been withdrawn while the request was in flight.
        if (!hasAcceptedPolicy()) {
            // The delegate's response is dropped here, even though the request was already sent.
            throw IllegalStateException("privacy_consent_withdrawn")
        }
        return response
    }
}
