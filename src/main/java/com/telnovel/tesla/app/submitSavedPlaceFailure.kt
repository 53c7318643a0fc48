package com.telnovel.tesla.app

internal suspend fun submitSavedPlaceFailure(
    model: MainViewModel,
    submission: AddressSavedPlaceSubmission,
    session: AddressSavedPlaceSession
) {
    // Saves the edited address for the submission's kind and place within this session.
    model.saveEditedAddress(submission.kind, submission.place, session)
}
