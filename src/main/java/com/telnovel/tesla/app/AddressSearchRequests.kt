/*
 * Runs debounced input-tip lookups and full searches against the repository and publishes their
 * outcome into one state flow. Each new request bumps a revision counter and cancels the previous
 * job. Launched work captures the revision and drops its result if the revision has changed, so a
 * late response never overwrites newer input. The location bias is read when a request dispatches,
 * and tips sent without one can be resent once a bias appears.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.AddressSearchRepository
import com.telnovel.tesla.model.MapCoordinate
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class AddressSearchRequests(
    private val scope: CoroutineScope,
    private val repository: AddressSearchRepository,
    private val locationBias: () -> MapCoordinate?,
) {
    val state = MutableStateFlow(AddressSearchUiState())
    private val revision = AtomicLong()
    private var request: Job? = null

    // Set when input tips went out without a location bias, so they can be retried once one is known.
    private var inputTipsNeedBias = false

    fun cancelPending() {
        // Incrementing before the cancel makes any job already past its suspension point discard
        // its result.
        revision.incrementAndGet()
        request?.cancel()
        request = null
        inputTipsNeedBias = false
    }

    fun reset() {
        cancelPending()
        // Reset keeps the search history while dropping the query, the results and any error.
        state.update {
            AddressSearchUiState(
                history = it.history
            )
        }
    }

    fun updateQuery(
        query: String,
        requestTips: Boolean,
        city: String?,
        refreshTipsBeforeDispatch: Boolean = false,
    ) {
        cancelPending()
        // Queries are capped at 120 characters. Tips use the trimmed text, so whitespace-only
        // input requests nothing.
        val bounded = query.take(120)
        state.value = clearResults(state.value, AddressContentPhase.IDLE).copy(query = bounded)
        val keyword = bounded.trim()
        if (requestTips && keyword.isNotEmpty()) {
            // A retry is armed only when the caller asks for it and no bias exists yet.
            inputTipsNeedBias = refreshTipsBeforeDispatch && locationBias() == null
            requestInputTips(keyword, city, debounce = true)
        }
    }

    fun refreshInputTipsForLocation(city: String?) {
        if (!inputTipsNeedBias || locationBias() == null) return
        val keyword = state.value.query.trim()
        // No retry happens while a nearby listing is shown.
        if (keyword.isEmpty() || state.value.nearbyKind != null) return
        cancelPending()
        requestInputTips(keyword, city, debounce = false)
    }

    private fun requestInputTips(keyword: String, city: String?, debounce: Boolean) {
        val generation = revision.get()
        request = scope.launch {
            // Typing debounces for 320 ms, while a location-triggered refresh is sent at once. A
            // newer revision during the wait skips the request.
            if (debounce) delay(320)
            if (generation != revision.get()) return@launch
            val bias = locationBias()
            // The bias is read at dispatch time. A missing bias keeps a requested retry through
            // refreshInputTipsForLocation.
            inputTipsNeedBias = inputTipsNeedBias && bias == null
            state.value = state.value.copy(inputTipsLoading = true)
            // runCatching also catches cancellation, so it is rethrown below rather than shown as
            // an error.
            val result = runCatching { repository.inputTips(keyword, city, bias) }
            if (generation != revision.get()) return@launch
            state.value = result.fold(
                onSuccess = {
                    state.value.copy(
                        inputTipsLoading = false,
                        phase = if (it.isEmpty()) AddressContentPhase.EMPTY else
                            AddressContentPhase.CONTENT,
                        inputTips = it.take(20),
                        errorMessage = null,
                    )
                },
                onFailure = {
                    if (it is CancellationException) throw it
                    state.value.copy(
                        inputTipsLoading = false,
                        phase = AddressContentPhase.ERROR,
                        inputTips = emptyList(),
                        errorMessage = it.addressErrorMessage(),
                    )
                },
            )
        }
    }

    fun submit(rawKeyword: String, city: String?) {
        val keyword = rawKeyword.trim()
        // Blank submissions are ignored and leave the current request running.
        if (keyword.isEmpty()) return
        cancelPending()
        state.value = clearResults(state.value, AddressContentPhase.LOADING)
        val generation = revision.get()
        request = scope.launch {
            val result = runCatching {
                // Unlike tips, search reads the bias once at launch and never retries without one.
                repository.search(keyword, city, biasCoordinate = locationBias())
            }
            if (generation != revision.get()) return@launch
            state.value = result.fold(
                onSuccess = {
                    state.value.copy(
                        phase = if (it.isEmpty()) AddressContentPhase.EMPTY else AddressContentPhase.CONTENT,
                        results = it,
                    )
                },
                onFailure = {
                    if (it is CancellationException) throw it
                    state.value.copy(phase = AddressContentPhase.ERROR, errorMessage = it.addressErrorMessage())
                },
            )
        }
    }

    /**
     * Clears all tip, search and nearby output and any error, and sets the given phase. The query
     * and the other fields are kept.
     */
    private fun clearResults(
        current: AddressSearchUiState,
        loadingPhase: AddressContentPhase,
    ): AddressSearchUiState = current.copy(
        inputTipsLoading = false,
        phase = loadingPhase,
        inputTips = emptyList(),
        results = emptyList(),
        nearbyPlaces = emptyList(),
        nearbyKind = null,
        errorMessage = null,
    )

}
