/*
 * Shows the Tesla authorization profiles of the phone-logged-in user and lets them switch to one
 * or add a new one. Account state comes from the phone account repository, and the profile list
 * and selected slot come from the authorization directory. Both are recomputed whenever the
 * session user or the directory's revision changes. A switch runs as a coroutine through the
 * caller's onSwitch, and only one can run at a time; its outcome drives a short status line under
 * the card.
 */
package com.telnovel.tesla.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.parity.IosGlassCard
import com.telnovel.tesla.ui.parity.IosSettingsRow
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouDimensions
import kotlinx.coroutines.launch

/**
 * onSwitch receives the session user id and a slot, with null meaning a new authorization, and
 * returns false on failure; when it is null, taps on profile rows do nothing.
 */
@Composable
internal fun TeslaProfilesScreen(
    onBack: () -> Unit,
    onPhoneLogin: () -> Unit,
    onSwitch: (suspend (String, String?) -> Boolean)?,
) {
    val context: Context = LocalContext.current
    val runtime = remember(context) { PhoneAccountRuntime.current(context) }
    val account by runtime.repository.state.collectAsStateWithLifecycle()
    val directory = remember(context) { TeslaAuthorizationProfiles.directory(context) }
    // The revision value is read only as a remember key, so any directory change rebuilds the list
    // and selected slot even though the directory object stays the same.
    val revision by directory.revision.collectAsStateWithLifecycle()
    // Only trust the account user while it matches the live session.
    val sessionUserId = account.userId.takeIf { account.loggedIn && it == runtime.sessionUserId() }
    val profiles = remember(directory, sessionUserId, revision) {
        // Without a verified session user this yields an empty list, not null.
        sessionUserId?.let(directory::profiles).orEmpty()
    }
    val selectedSlot = remember(directory, sessionUserId, revision) {
        sessionUserId?.let(directory::selectedSlot)
    }
    val scope = rememberCoroutineScope()
    // Keying on sessionUserId gives a new user fresh switching and failure flags instead of ones
    // carried over from the previous user.
    val switching = remember(sessionUserId) { mutableStateOf(false) }
    val switchFailed = remember(sessionUserId) { mutableStateOf(false) }
    fun switchTo(slot: String?) {
        // Rejects taps while a switch is in flight, so a double tap cannot start two concurrent
        // onSwitch calls.
        if (switching.value || sessionUserId == null || onSwitch == null) return
        switching.value = true
        switchFailed.value = false
        scope.launch {
            try {
                // Only a false result sets the error; a true result clears any earlier failure.
                switchFailed.value = !onSwitch(sessionUserId, slot)
            } finally {
                // Resetting in finally re-enables taps even if onSwitch throws or the scope is
                // cancelled.
                switching.value = false
            }
        }
    }
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Box(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 12.dp)) {
            MaodouBackButton(Modifier.align(Alignment.CenterStart), onClick = onBack)
            MaodouText("Tesla 授权档案", Modifier.align(Alignment.Center), color = MaodouColors.primaryText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = MaodouDimensions.pageHorizontalPadding, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            IosGlassCard {
                // Without a verified session there are no profiles to show, so the card offers
                // only phone login.
                if (sessionUserId == null) {
                    IosSettingsRow("手机登录", onClick = onPhoneLogin)
                } else {
                    profiles.forEach { profile ->
                        IosSettingsRow(
                            title = if (profile.needsReauthorization) "${profile.name}（需要重新授权）" else profile.name,
                            detail = if (profile.slot == selectedSlot) "当前档案" else null,
                            onClick = { switchTo(profile.slot) },
                        )
                    }
                    IosSettingsRow("添加 Tesla 授权", onClick = { switchTo(null) })
                }
            }
            when {
                // The in-progress message wins over the failure message, though switchTo already
                // clears the failure flag when it starts.
                switching.value -> MaodouText("正在检查授权档案", color = MaodouColors.primaryText, fontSize = 13.sp)
                switchFailed.value -> MaodouText("暂时无法切换授权档案，请重试。", color = MaodouColors.primaryText, fontSize = 13.sp)
            }
        }
    }
}
