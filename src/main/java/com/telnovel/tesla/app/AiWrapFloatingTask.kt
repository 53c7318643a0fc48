/*
 * Gates an AI wrap feature behind a compile-time flag and, when it is on, builds one
 * AiWrapRepository per dependencies-and-account pair, keyed by a SHA-256 hex of the Tesla issuer
 * and subject. The entry builder and the floating host both get their repository from
 * rememberAiWrapRepository, so they share its session check. The entry lambda either routes to
 * vehicle authorization or runs a template check before opening the wrap screen. The host shows a
 * round floating button for the stored task whenever the wrap screen is not on top. While that
 * task is active and the screen is started, the host polls the task's detail and writes it back
 * into the repository.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle

import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.parity.IosToastCenter
import com.telnovel.tesla.ui.theme.MaodouColors

import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Checked first by rememberAiWrapRepository and rememberAiWrapEntry. While it is false, both
 * return null, so AiWrapFloatingTaskHost returns before drawing anything.
 */
private const val AI_WRAP_RELEASE_ENABLED = false

@Composable
internal fun rememberAiWrapRepository(uiState: AppUiState): AiWrapRepository? {
    if (!AI_WRAP_RELEASE_ENABLED) return null
    val context = LocalContext.current
    val dependencies = context.applicationContext as? MainAppDependencies ?: return null
    val account = uiState.account
    return remember(dependencies, account) {
        val environment = ApiServerSelection.environmentName(context)
        val accountKey = MessageDigest.getInstance("SHA-256")
            .digest("${account.teslaIssuer}:${account.teslaSubject}".toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        // The repository stays usable only while environment, profile, consent and account still match.
        val isCurrentSession: (AccountSnapshot, String) -> Boolean = isCurrentSession@{ expectedAccount, expectedVin ->
            val currentSnapshot = (dependencies.accountRepository.state.value as? AccountRepositoryState.Ready)
                ?: return@isCurrentSession false
            // Compares the live Ready snapshot against the environment captured at build time and
            // against the account and VIN passed in. A blank expected authorizationGeneration
            // fails the check, as does a change of issuer, subject, generation or VIN (VIN
            // compared ignoring case). Any other repository state returns false before these
            // checks run.
            val current = currentSnapshot.value.account
            ApiServerSelection.environmentName(context) == environment &&
                TeslaAuthorizationProfiles.activeSlot(context) == dependencies.teslaProfileSlot &&
                dependencies.appConfigRepository.config.value.boolean("android_ai_wrap_enabled") &&
                AndroidLegalConsentStore(context).hasAcceptedCurrentPolicy() &&
                !currentSnapshot.disconnecting && currentSnapshot.switchingVin == null &&
                current.status == AccountStatus.CONNECTED && !current.requiresDeviceAuthorization &&
                current.teslaIssuer == expectedAccount.teslaIssuer &&
                current.teslaSubject == expectedAccount.teslaSubject &&
                !expectedAccount.authorizationGeneration.isNullOrBlank() &&
                current.authorizationGeneration == expectedAccount.authorizationGeneration &&
                current.selectedVin.equals(expectedVin, ignoreCase = true)
        }
        // A null here is remembered like any other result, so the repository appears only after
        // the account or dependencies change.
        val client = dependencies.realtimeClient ?: return@remember null
        val vin = account.selectedVin ?: return@remember null
        AiWrapRepository(
            context = context.applicationContext,
            client = client,
            accountKey = accountKey,
            vin = vin,
            currentVehicle = { isCurrentSession(account, vin) },
        )
    }
}

@Composable
internal fun rememberAiWrapEntry(
    uiState: AppUiState,
    onNavigate: (AppRoute) -> Unit,
): (() -> Unit)? {
    if (!AI_WRAP_RELEASE_ENABLED) return null
    val repository = rememberAiWrapRepository(uiState)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val coroutineScope = rememberCoroutineScope()
    // Prevents overlapping checks. The lambda reads the state holder at call time, so it sees the
    // current value even though checking is not a remember key.
    var checking by remember { mutableStateOf(false) }
    val snapshot = uiState.account
    return remember(repository, snapshot, lifecycle, onNavigate) {
        {
            if (!checking && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                val linked = !snapshot.teslaIssuer.isNullOrBlank() && !snapshot.teslaSubject.isNullOrBlank()
                // Disconnected, device-authorization-pending or unlinked accounts go to
                // authorization first. For example, a CONNECTED account with a blank subject is
                // unlinked, and it navigates with forceReauthorization true. NEEDS_REAUTHORIZATION
                // also forces it.
                if (snapshot.status != AccountStatus.CONNECTED || snapshot.requiresDeviceAuthorization || !linked) {
                    onNavigate(
                        AppRoute.VehicleAuthorization(
                            requiredScopes = emptySet(),
                            source = "ai_wrap",
                            requiresVehicle = false,
                            forceReauthorization = snapshot.status == AccountStatus.NEEDS_REAUTHORIZATION ||
                                (snapshot.status == AccountStatus.CONNECTED && !linked),
                        ),
                    )
                } else if (repository == null) {
                    IosToastCenter.show("AI 制作服务暂时不可用，请稍后重试")
                } else {
                    checking = true
                    coroutineScope.launch {
                        try {
                            // The result is not used. Only a thrown exception matters, and its
                            // message becomes the toast below.
                            repository.eligibleTemplate()
                            // The session and lifecycle are checked again after the suspension,
                            // because the account or screen may have changed while the call ran.
                            if (repository.isCurrentVehicle() &&
                                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                            ) {
                                onNavigate(AppRoute.AiWrap)
                            }
                        } catch (throwable: CancellationException) {
                            // Rethrown so that cancelling the scope is not reported as a check
                            // failure.
                            throw throwable
                        } catch (throwable: Exception) {
                            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                IosToastCenter.show(throwable.message ?: "车辆校验失败，请重试")
                            }
                        } finally {
                            // Runs on success, error and cancellation alike, so the entry never
                            // stays locked.
                            checking = false
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun AiWrapFloatingTaskHost(
    uiState: AppUiState,
    onNavigate: (AppRoute) -> Unit,
) {
    val repository = rememberAiWrapRepository(uiState) ?: return
    // Keying on the repository discards the content's remembered state and effects whenever a
    // different repository is built.
    key(repository) { AiWrapFloatingTaskContent(repository, uiState, onNavigate) }
}

@Composable
private fun AiWrapFloatingTaskContent(
    repository: AiWrapRepository,
    state: AppUiState,
    onNavigate: (AppRoute) -> Unit,
) {
    // Starts from the repository's current snapshot, so the button can appear before the flow
    // first emits.
    val task = repository.floatingTaskUpdates.collectAsStateWithLifecycle(repository.floatingTaskSnapshot())
    val lifecycleOwner = LocalLifecycleOwner.current
    val wrapVisible = state.routeStack.lastOrNull() == AppRoute.AiWrap
    // Restarts polling when the task id, its active flag or the wrap screen's visibility changes.
    LaunchedEffect(repository, lifecycleOwner, task.value?.id, task.value?.active, wrapVisible) {
        val seed = task.value?.takeIf { it.active } ?: return@LaunchedEffect
        val taskId = seed.id ?: return@LaunchedEffect
        // Polling is left to the wrap screen while it is on top of the route stack.
        if (wrapVisible) return@LaunchedEffect
        // The block is cancelled below STARTED and rerun on the next start. Returning from it only
        // waits for that next start, where the snapshot checks run again.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Polls the active task; waits longer after a failed request.
            while (true) {
                val localSnapshot = repository.floatingTaskSnapshot() ?: return@repeatOnLifecycle
                // Stops once the stored task is replaced or no longer active, for example after
                // the clear below.
                if (localSnapshot.id != taskId || !localSnapshot.active) return@repeatOnLifecycle
                var failure: Exception? = null
                try {
                    val detail = repository.detail(taskId)
                    // A detail for another id is treated like a failed request, so it gets the
                    // longer delay and the stored task is not overwritten.
                    if (detail.id != taskId) throw IllegalStateException("任务编号不匹配")
                    repository.updateFloatingTask(detail)
                    if (!detail.active) return@repeatOnLifecycle
                } catch (throwable: CancellationException) {
                    throw throwable
                } catch (throwable: Exception) {
                    failure = throwable
                }
                // 403 and 404 remove the stored task and end polling. Every other failure is
                // retried.
                if (failure is AiWrapApiException && failure.statusCode in setOf(403, 404)) {
                    repository.clearFloatingTask(taskId)
                    return@repeatOnLifecycle
                }
                // 3 seconds after a successful poll of a still-active task, 10 seconds after any
                // failure.
                delay(if (failure == null) 3_000 else 10_000)
            }
        }
    }
    val currentTask = task.value ?: return
    if (wrapVisible) return
    // A task that is neither active nor complete is shown as failed.
    val label = when {
        currentTask.active -> "车衣生成中，点击查看进度"
        currentTask.complete -> "车衣已生成，点击查看"
        else -> "车衣制作失败，点击查看"
    }
    // Fills the screen so the 56 dp button can sit 18 dp from the end and 96 dp above the
    // navigation bars.
    Box(
        Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(end = 18.dp, bottom = 96.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .size(56.dp)
                .maodouGlassCard(CircleShape)
                .semantics { contentDescription = label }
                .clickable(role = Role.Button, onClickLabel = "查看车衣任务") {
                    val localSnapshot = repository.floatingTaskSnapshot()
                    // Navigates only if the repository still holds the task that was drawn, so a
                    // tap on a stale button does nothing. The drawn task is passed to the
                    // repository before navigating.
                    if (localSnapshot?.id == currentTask.id) {
                        repository.rememberTaskSnapshot(currentTask)
                        onNavigate(AppRoute.AiWrap)
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            if (currentTask.active) {
                AiWrapMeshBackground(Modifier.matchParentSize(), CircleShape)
                AiWrapProgressMascot(Modifier.align(Alignment.Center).size(40.dp), centerArtwork = true)
            } else if (currentTask.complete) {
                Box(Modifier.matchParentSize().background(MaodouColors.aiWrapCompletedBackground, CircleShape))
                AiWrapFloatingCheck()
            } else {
                MaodouText("!", color = MaodouColors.danger, fontSize = 26.sp)
            }
        }
    }
}

@Composable
private fun AiWrapFloatingCheck() {
    // The path is allocated once and reset on each draw, so it does not grow across redraws or
    // size changes.
    val path = remember { Path() }
    Canvas(Modifier.size(24.dp)) {
        path.reset()
        // Draws a three-point tick on the 24 dp canvas, from (3.6, 12) to (9.6, 18) to (20.4, 4.8)
        // in dp.
        path.moveTo(size.width * 0.15f, size.height * 0.5f)
        path.lineTo(size.width * 0.4f, size.height * 0.75f)
        path.lineTo(size.width * 0.85f, size.height * 0.2f)
        drawPath(path, MaodouColors.aiWrapCompletedIcon, style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round))
    }
}
