/*
 * Holds a list of address suggestions as one payload object.
 */
package com.telnovel.tesla.network

import com.telnovel.tesla.model.AddressSuggestion

internal data class AddressSuggestionPayload(val items: List<AddressSuggestion>)
