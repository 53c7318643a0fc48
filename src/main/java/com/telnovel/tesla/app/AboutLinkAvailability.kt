/*
 * Four flags, all true by default, with the same field names as AboutLegalUrls.
 */
package com.telnovel.tesla.app

data class AboutLinkAvailability(
    val terms: Boolean = true,
    val privacy: Boolean = true,
    val acknowledgements: Boolean = true,
    val icp: Boolean = true,
)
