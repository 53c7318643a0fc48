/*
 * Groups seven strings for the About page; internal, so visible only inside this module.
 */
package com.telnovel.tesla.app

internal data class AboutCopy(
    val pageTitle: String,
    val back: String,
    val terms: String,
    val privacy: String,
    val acknowledgements: String,
    val icpTitle: String,
    val icpText: String,
)
