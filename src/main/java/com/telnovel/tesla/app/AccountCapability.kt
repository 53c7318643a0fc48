/*
 * Plain value holding a title, a description and a scope string.
 */
package com.telnovel.tesla.app

data class AccountCapability(
    val title: String,
    val description: String,
    val scope: String
)
