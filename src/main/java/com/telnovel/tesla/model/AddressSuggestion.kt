/*
 * Holds a suggestion's title, subtitle and city, with an optional AddressPlace that defaults to
 * null.
 */
package com.telnovel.tesla.model

data class AddressSuggestion(
    val id: String?,
    val title: String,
    val subtitle: String?,
    val city: String?,
    val place: AddressPlace? = null,
)
