package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace

internal suspend fun submitSavedPlaceFailure(
    model: MainViewModel,
    submission: AddressSavedPlaceSubmission,
    session: AddressSavedPlaceSession
) {
    // Saves the edited address for the submission's kind and place within this session.
    model.saveEditedAddress(submission.kind, submission.place, session)
}

/** Saves the edited home or work place to the signed-in phone account of session. */
private suspend fun MainViewModel.saveEditedAddress(kind: AddressSavedPlaceKind, place: AddressPlace, session: AddressSavedPlaceSession) {
    AddressSavedPlaceStore.accountStore(getApplication()).saveToAccount(kind, place, session)
}
