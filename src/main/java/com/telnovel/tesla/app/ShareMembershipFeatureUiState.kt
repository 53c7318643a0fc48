/*
 * Screen snapshot of eligibility, versions and web page state; defaults leave the page unloaded
 * with no URL.
 */
package com.telnovel.tesla.app

internal data class ShareMembershipFeatureUiState(
    val eligibility: ShareMembershipEligibility,
    val currentVersion: String,
    val minimumVersion: String? = null,
    val webState: ShareMembershipWebState = ShareMembershipWebState.NOT_LOADED,
    val webUrl: String? = null,
    val errorMessage: String? = null,
)
