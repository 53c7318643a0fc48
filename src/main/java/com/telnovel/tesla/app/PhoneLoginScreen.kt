package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.R
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.network.PhoneAccountProvider
import com.telnovel.tesla.ui.parity.IosAlertDialog
import kotlinx.coroutines.CancellationException

// Prepares the phone account runtime, the remembered binding state and the effects, then shows
// the phone login screen or one of the alert dialogs.
@Composable
fun PhoneLoginRoute(
    route: AppRoute.PhoneLogin,
    account: AccountSnapshot,
    usesOtherVehicleBrand: Boolean,
    trialEnabled: Boolean,
    trialMinutes: Int,
    onDismiss: (refreshTeslaAccount: Boolean) -> Unit,
    onAuthorizeTesla: ((Boolean) -> Unit) -> Unit
) {
    val context = LocalContext.current
    // Creation failures become null, so a missing secure store shows an error dialog and returns
    // instead of crashing. The runtime is created once per context.
    val phoneRuntime = remember(context) {
        runCatching { PhoneAccountRuntime.current(context) }.getOrNull()
    } ?: run {
        IosAlertDialog(
            onDismissRequest = { onDismiss(false) },
            confirmButton = {
                TextButton(onClick = { onDismiss(false) }) { Text("取消") }
            },
            content = {
                Column {
                    Text(
                        text = "无法使用登录",
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = "本机安全存储不可用，未保存任何浏览历史或本地配置。",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        )
        return
    }
    // All four identity fields must be present and non-blank. One empty field is enough to block
    // binding.
    val hasTeslaOAuthIdentity = account.membershipUserId?.isNotBlank() == true &&
        account.teslaIssuer?.isNotBlank() == true &&
        account.teslaSubject?.isNotBlank() == true &&
        account.authorizationGeneration?.isNotBlank() == true
    val canBindTesla = account.status == AccountStatus.CONNECTED && !account.requiresDeviceAuthorization &&
        hasTeslaOAuthIdentity
    val requiresTeslaBinding = remember(
        route,
        canBindTesla,
        account.authorizationGeneration,
        usesOtherVehicleBrand
    ) {
        // The state is read once when a key changes, not observed. Later login or provider changes
        // don't recompute this until a key changes.
        val phoneState = phoneRuntime.repository.state.value
        // A null userId gives null rather than false, so it never counts as a mismatch. Only a
        // pending dashboard favorite can mismatch.
        val dashboardOwnerMismatch = route.dashboardFavoriteToAdd != null &&
            phoneState.userId?.let(phoneRuntime::matchesTeslaDashboardOwner) == false
        canBindTesla &&
            !route.binding &&
            !usesOtherVehicleBrand &&
            !route.requiresSms &&
            (
                !phoneState.loggedIn ||
                    dashboardOwnerMismatch ||
                    (route.offerTeslaBinding && phoneState.provider == PhoneAccountProvider.APPLE)
                )
    }
    // Null means the linked check hasn't answered yet. The keys reset it whenever the check
    // restarts.
    var promptTeslaBinding by remember(
        route,
        requiresTeslaBinding,
        account.authorizationGeneration
    ) { mutableStateOf<Boolean?>(null) }
    var teslaBindingCheckFailed by remember(
        route,
        requiresTeslaBinding,
        account.authorizationGeneration
    ) { mutableStateOf(false) }
    // Each increment is a key of the check effect below, so tapping retry reruns the check.
    var teslaBindingRetry by remember { mutableIntStateOf(0) }
    // Drop pending phone account work whenever the Tesla identity or the API environment changes.
    LaunchedEffect(
        account.teslaIssuer,
        account.teslaSubject,
        account.authorizationGeneration,
        account.status,
        ApiServerSelection.environmentName(context)
    ) {
        phoneRuntime.repository.invalidatePending()
    }
    LaunchedEffect(route, requiresTeslaBinding, account.authorizationGeneration, teslaBindingRetry) {
        if (!requiresTeslaBinding) return@LaunchedEffect
        // Clearing the flag first brings back the loading mark while a retry runs.
        teslaBindingCheckFailed = false
        try {
            val linked = phoneRuntime.repository.teslaBindingLinked()
            promptTeslaBinding = !linked
        } catch (e: Exception) {
            // Cancellation happens when a key changes or the route leaves composition. Rethrowing
            // it keeps that from showing as a failed check.
            if (e is CancellationException) throw e
            teslaBindingCheckFailed = true
        }
    }
    // While the check is pending or has failed, this dialog replaces the login screen. It returns
    // before the screen is built.
    if (requiresTeslaBinding && promptTeslaBinding == null) {
        IosAlertDialog(
            onDismissRequest = { onDismiss(false) },
            confirmButton = {
                if (teslaBindingCheckFailed) {
                    TextButton(onClick = { teslaBindingRetry++ }) { Text("重试") }
                }
            },
            dismissButton = {
                TextButton(onClick = { onDismiss(false) }) { Text("取消") }
            },
            content = {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    if (teslaBindingCheckFailed) {
                        Text(
                            text = "状态检查失败",
                            color = Hud.Muted,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center
                        )
                    } else {
                        LoadingMark(size = 42.dp)
                    }
                }
            }
        )
        return
    }
    // A route that asks for binding enables it without waiting for the linked check.
    val enableTeslaBinding = route.binding || (requiresTeslaBinding && promptTeslaBinding == true)
    val welcomeBenefitLabel = phoneLoginWelcomeBenefitMinutes(
        trialEnabled = trialEnabled,
        usesOtherVehicleBrand = usesOtherVehicleBrand,
        teslaBinding = enableTeslaBinding,
        hasCompletedWelcomeBenefitLogin = phoneRuntime.hasCompletedWelcomeBenefitLogin(),
        serverMinutes = trialMinutes
    )?.let { minutes ->
        if (minutes % (24 * 60) == 0) {
            // Whole days show in days, so 4320 minutes reads as 3 days. 90 minutes isn't a
            // multiple of 1440 and stays in minutes.
            stringResource(R.string.phone_login_welcome_days, minutes / (24 * 60))
        } else {
            stringResource(R.string.phone_login_welcome_minutes, minutes)
        }
    }
    PhoneLoginScreen(
        repository = phoneRuntime.repository,
        teslaBinding = enableTeslaBinding,
        teslaAlreadyBound = false,
        onDismiss = onDismiss,
        cloudSessionReady = canBindTesla,
        onAuthorizeTesla = onAuthorizeTesla,
        welcomeBenefitLabel = welcomeBenefitLabel,
        persistentPhoneSessionStore = phoneRuntime.controller(enableTeslaBinding),
        dashboardFavoriteIdentifier = route.dashboardFavoriteAttempt?.identifier,
        allowPhoneFallback = route.requiresSms ||
            (route.offerTeslaBinding && !enableTeslaBinding),
        appleBrowser = phoneRuntime.appleBrowser,
        appleSignInAvailable = route.offerTeslaBinding && enableTeslaBinding,
        onTeslaBindingRequired = { result ->
            context.startActivityForPhoneSuccess(
                resultantUser = result,
                clearSwitchFlow = false,
                teslaBindingRequired = route.offerTeslaBinding
            )
        }
    )
}
