/*
 * Bundles the boolean app, consent, account, prompt and trial flags that describe the new-user
 * benefit host's state.
 */
package com.telnovel.tesla.app

data class NewUserBenefitHostInput(
    val appPreviouslyOpened: Boolean,
    val legalConsentAccepted: Boolean,
    val homeVisible: Boolean,
    val accountRestored: Boolean,
    val accountAuthorized: Boolean,
    val authorizationCompleted: Boolean,
    val promptAlreadyShown: Boolean,
    val trialEnabled: Boolean,
)
