/*
 * Holds the Compose state for a phone login form and makes sure only the latest asynchronous
 * authorization can publish a result. beginAuthorization returns a one-shot callback. When that
 * callback fires, it records a result only if no later begin or cancel has bumped the generation
 * and the context key still matches. consumeAuthorizedPhone reads and clears that result, and
 * close cancels any pending request before resetting the form.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.UUID

class PhoneLoginController(
    private val contextKey: () -> String = { "local-test-form" },
) {
    val phone: MutableState<String> = mutableStateOf("")
    val code: MutableState<String> = mutableStateOf("")
    val challengeId: MutableState<String?> = mutableStateOf(null)
    val challengePhone: MutableState<String?> = mutableStateOf(null)
    val nextSendAt: MutableState<Long> = mutableStateOf(0L)
    val localBusy: MutableState<Boolean> = mutableStateOf(false)
    val smsSelected: MutableState<Boolean> = mutableStateOf(false)
    val error: MutableState<String?> = mutableStateOf(null)
    val authorizationPending: MutableState<Boolean> = mutableStateOf(false)
    val authorizationResult: MutableState<PhoneLoginAuthorizationResult?> = mutableStateOf(null)
    var entranceAnimated = false

    private var authorizationId: String? = null
    // Every begin and cancel increments this, and a callback compares it with the value it
    // captured to tell that it was superseded.
    private var generation = 0L

    fun beginAuthorization(): ((Boolean) -> Unit)? {
        // Returns null while a request is pending, so at most one callback is live at a time.
        if (authorizationPending.value) return null
        val requestId = UUID.randomUUID().toString()
        val requestGeneration = generation + 1
        generation = requestGeneration
        // The generation is already bumped at this point, so a throwing or null context key still
        // voids earlier callbacks but leaves the pending flags untouched.
        val operationContext = runCatching { contextKey() }.getOrNull() ?: return null
        val requestPhone = phone.value
        authorizationId = requestId
        authorizationPending.value = true
        authorizationResult.value = null
        localBusy.value = true
        // The callback is ignored once a newer request or a cancellation has replaced this one.
        return { successful ->
            if (authorizationId == requestId && generation == requestGeneration) {
                authorizationId = null
                authorizationPending.value = false
                localBusy.value = false
                // If the context key has changed or now throws, the busy flags are cleared but no
                // result is published.
                if (runCatching { contextKey() }.getOrNull() == operationContext) {
                    // Success also needs the phone field to be unchanged since begin, so editing
                    // "555" to "556" meanwhile yields an unsuccessful result.
                    authorizationResult.value = PhoneLoginAuthorizationResult(
                        requestId,
                        successful && phone.value == requestPhone,
                        requestPhone,
                    )
                }
            }
        }
    }

    fun consumeAuthorizedPhone(): String? {
        val result = authorizationResult.value ?: return null
        authorizationResult.value = null
        // The result is cleared whether or not it succeeded, so a second call returns null.
        return result.phone.takeIf { result.successful && phone.value == it }
    }

    fun cancelAuthorization() {
        // Bumping the generation turns any outstanding callback into a no-op.
        generation += 1
        authorizationId = null
        authorizationPending.value = false
        authorizationResult.value = null
        localBusy.value = false
    }

    fun close() {
        cancelAuthorization()
        phone.value = ""
        code.value = ""
        challengeId.value = null
        challengePhone.value = null
        nextSendAt.value = 0L
        error.value = null
        smsSelected.value = false
        entranceAnimated = false
    }
}
