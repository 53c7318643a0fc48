package com.telnovel.tesla.app

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.telnovel.tesla.R
import com.telnovel.tesla.data.PhoneAccountSnapshot
import com.telnovel.tesla.ui.components.MaodouText

/**
 * Reports a negative result to the caller.
 */
internal fun phoneLoginRouteLambda4Lambda3(onResult: (Boolean) -> Unit) {
    onResult.invoke(false)
}

// Dismiss button: reports a negative result when clicked.
internal fun phoneLoginRouteLambda7(onResult: (Boolean) -> Unit, composer: Composer, changed: Int) {
    sourceInformation(composer, "C128@5709L20,128@5688L95:PhoneLoginScreen.kt#ckgltw")
    // Skips the body when the inputs are unchanged and the composer allows it; the earlier output
    // is kept.
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
        // Trace start and end are each guarded by the same check, so they stay paired.
        if (isTraceInProgress()) {
            traceEventStart(1098707041, changed, -1, "com.telnovel.tesla.app.PhoneLoginRoute.<anonymous> (PhoneLoginScreen.kt:128)")
        }
        sourceInformationMarkerStart(composer, -704487659, "CC(remember):PhoneLoginScreen.kt#9igjgp")
        // A new onResult invalidates the cached handler, so clicks never call a stale callback.
        val shouldExecute = composer.changed(onResult)
        var value: Any? = composer.rememberedValue()
        if (shouldExecute || value === Composer.Empty) {
            value = { phoneLoginRouteLambda7Lambda6Lambda5(onResult) }
            composer.updateRememberedValue(value)
        }
        val styleTextButton = value as () -> Unit
        sourceInformationMarkerEnd(composer)
        TextButton(
                styleTextButton,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                ComposableSingletonsPhoneLoginScreen.lambda_531157922,
                composer,
                805306368,
                510
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
}

internal fun phoneLoginRouteLambda7Lambda6Lambda5(onResult: (Boolean) -> Unit) {
    onResult.invoke(false)
}

/**
 * Nullable return, though the state itself holds a non-null Boolean.
 */
private fun phoneLoginRouteLambda12(state: MutableState<Boolean>): Boolean?
{
    return state.value
}

private fun phoneLoginRouteLambda15(state: MutableState<Boolean>): Boolean
{
    return state.value
}

private fun phoneLoginRouteLambda16(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun phoneLoginRouteLambda18(state: MutableIntState): Int
{
    return state.intValue
}

/**
 * Reports a negative result to the caller.
 */
internal fun phoneLoginRouteLambda23Lambda22(onResult: (Boolean) -> Unit) {
    onResult.invoke(false)
}

// Status text: shows the failure message once the Tesla check has failed.
internal fun phoneLoginRouteLambda30(state: MutableState<Boolean>, composer: Composer, changed: Int) {
    sourceInformation(composer, "C163@7771L129,163@7766L135:PhoneLoginScreen.kt#ckgltw")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(1811807845, changed, -1, "com.telnovel.tesla.app.PhoneLoginRoute.<anonymous> (PhoneLoginScreen.kt:163)")
        }
        // Before a failure, the same slot shows the checking message instead.
        MaodouText(
                stringResource(
                        if (phoneLoginRouteLambda15(state)) R.string.phone_login_check_tesla_failed
                        else R.string.phone_login_checking_tesla,
                        composer,
                        0
                ),
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 0, 0, 262142
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
}

// Retry button, shown only after the check failed; bumps the retry counter.
internal fun phoneLoginRouteLambda26(state: MutableState<Boolean>, retryCount: MutableIntState, composer: Composer, changed: Int) {
    sourceInformation(composer, "C:PhoneLoginScreen.kt#ckgltw")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(1020716770, changed, -1, "com.telnovel.tesla.app.PhoneLoginRoute.<anonymous> (PhoneLoginScreen.kt:165)")
        }
        if (phoneLoginRouteLambda15(state)) {
            // Each branch opens a group with its own key, so showing or hiding the button does not
            // disturb the slots that follow.
            composer.startReplaceGroup(1656273180)
            sourceInformation(composer, "165@7973L11,165@7952L90")
            // Remembered with no key, so the cached click handler keeps the counter object from
            // the first composition.
            sourceInformationMarkerStart(composer, 1656273773, "CC(remember):PhoneLoginScreen.kt#9igjgp")
            var value: Any? = composer.rememberedValue()
            if (value === Composer.Empty) {
                value = { phoneLoginRouteLambda26Lambda25Lambda24(retryCount) }
                composer.updateRememberedValue(value)
            }
            val styleTextButton = value as () -> Unit
            sourceInformationMarkerEnd(composer)
            TextButton(
                    styleTextButton,
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    ComposableSingletonsPhoneLoginScreen.lambda_746384838,
                    composer,
                    805306374,
                    510
            )
        } else {
            composer.startReplaceGroup(-203031136)
        }
        // Closes whichever group the branch opened; both branches must open exactly one.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
}

/**
 * Passes the current count plus one, e.g. a count of 2 is passed as 3.
 */
internal fun phoneLoginRouteLambda26Lambda25Lambda24(retryCount: MutableIntState) {
    phoneLoginRouteLambda19(retryCount, phoneLoginRouteLambda18(retryCount) + 1)
}

/**
 * Second dismiss button: reports a negative result when clicked.
 */
internal fun phoneLoginRouteLambda29(onResult: (Boolean) -> Unit, composer: Composer, changed: Int) {
    sourceInformation(composer, "C166@8097L20,166@8076L99:PhoneLoginScreen.kt#ckgltw")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(1548110820, changed, -1, "com.telnovel.tesla.app.PhoneLoginRoute.<anonymous> (PhoneLoginScreen.kt:166)")
        }
        sourceInformationMarkerStart(composer, 1675814360, "CC(remember):PhoneLoginScreen.kt#9igjgp")
        // Keyed on onResult so a replaced callback rebuilds the handler.
        val shouldExecute = composer.changed(onResult)
        var value: Any? = composer.rememberedValue()
        if (shouldExecute || value === Composer.Empty) {
            value = { phoneLoginRouteLambda29Lambda28Lambda27(onResult) }
            composer.updateRememberedValue(value)
        }
        val styleTextButton = value as () -> Unit
        sourceInformationMarkerEnd(composer)
        TextButton(
                styleTextButton,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                ComposableSingletonsPhoneLoginScreen.lambda_81754143,
                composer,
                805306368,
                510
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
}

internal fun phoneLoginRouteLambda29Lambda28Lambda27(onResult: (Boolean) -> Unit) {
    onResult.invoke(false)
}

// Records the verified session and, when owner vehicle management was requested,
// keeps the login only if it matches the session and the selected server environment.
internal fun phoneLoginRouteLambda36Lambda35(login: AppRoute.PhoneLogin, context: Context, session: PhoneAccountSnapshot) {
    // Verification is recorded for the recovery before the owner check, whether or not owner
    // management was requested.
    val recovery: DashboardPreviewFavoriteRecovery? = login.dashboardPreviewFavoriteRecovery
    if (recovery != null) {
        recovery.recordVerification(dashboardLibrarySession(session))
    }
    // The verified owner login is assigned only when a user id exists; otherwise any earlier value
    // on the route is left as it was.
    if (login.openOwnerVehicleManagement) {
        val userId: String? = session.userId
        if (userId != null) {
            // The environment is read once so the login is built and matched against the same
            // value.
            val environment: String = ApiServerSelection.environmentName(context)
            val ownerLogin = OwnerVehicleManagementLogin(userId, session.sessionGeneration, environment)
            login.verifiedOwnerVehicleManagement =
                    if (ownerLogin.matches(session, environment)) ownerLogin else null
        }
    }
}

/**
 * Minutes of welcome benefit to offer, or null when the benefit does not apply to this login.
 */
fun phoneLoginWelcomeBenefitMinutes(
        trialEnabled: Boolean,
        usesOtherVehicleBrand: Boolean,
        binding: Boolean,
        completed: Boolean,
        trialMinutes: Int
): Int? =
        trialMinutes.coerceAtLeast(1).takeIf {
            trialEnabled &&
                    !usesOtherVehicleBrand &&
                    !binding &&
                    !completed
        }
