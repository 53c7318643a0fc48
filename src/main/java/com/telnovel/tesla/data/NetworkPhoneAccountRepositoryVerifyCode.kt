/*
 * Verifies an SMS code remotely, validates the returned session, then stores and publishes it; if
 * anything fails before the store write, the remote session is logged out.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.network.PhoneAccountException
import com.telnovel.tesla.network.PhoneAccountProvider
import com.telnovel.tesla.network.PhoneAccountRemoteClient
import com.telnovel.tesla.network.PhoneAccountVerification
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun NetworkPhoneAccountRepository.verifyCodeWith(
    context: PhoneAccountContext,
    operationGeneration: Long,
    client: PhoneAccountRemoteClient,
    phoneNumber: String,
    verificationCode: String,
    challengeId: String,
    bindingTransaction: Boolean,
) {
    // The remote call happens before any generation check, so the finally block must also cover a
    // verification whose operation is no longer current.
    val verification = client.verifyCode(
        phoneNumber,
        verificationCode,
        challengeId,
        bindingTransaction,
    )
    var published = false
    try {
        requireCurrent(context, operationGeneration)
        val session = verification.session
        if (session.provider != PhoneAccountProvider.SMS ||
            !validStoredSession(session) ||
            !session.expiresAt.isAfter(now())
        ) {
            throw PhoneAccountException("phone_response_invalid")
        }
        // Binding requires the verified user to match the membership user already in context,
        // otherwise it fails with 409.
        if (bindingTransaction && session.userId != context.teslaMembershipUserId) {
            throw PhoneAccountException("phone_already_bound", 409)
        }
        requireCurrent(context, operationGeneration)
        store.write(context.storageContext, session)
        // Set before publish, so a failure inside publish does not log out the session that was
        // already stored.
        published = true
        publish(
            context,
            session,
            verification.membership.copy(userId = session.userId),
            true,
        )
    } finally {
        // Roll back the remote verification when the session was never stored.
        if (!published) {
            withContext(NonCancellable) {
                // NonCancellable lets logout run even after cancellation; its errors are swallowed
                // so the original exception propagates.
                cleanupVerification(client, verification)
            }
        }
    }
}

private suspend fun cleanupVerification(client: PhoneAccountRemoteClient, verification: PhoneAccountVerification) {
    runCatching { client.logout(verification.session.sessionToken) }
}
