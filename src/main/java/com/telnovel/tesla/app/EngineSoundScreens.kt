/*
 * Builds the engine sound selection UI in Compose. The screen loads a sound catalog from an
 * EngineSoundAssets source, stores one sound as the selection, previews any sound through a
 * preview-mode EngineSoundPlayback, and turns a drive sound on or off through a separate control.
 * Its local list, selection, preview and message state is remembered with the assets object as
 * key, so a new assets instance resets all of it. Starting the drive stops the preview, and
 * starting a preview stops the drive. Errors from the catalog load, the selection, the preview and
 * the drive all end up in one message line above the list.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouGlassCard
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Engine sound selection page: back/title header, the drive switch card, message text and
 * the list of sound cards with preview buttons.
 *
 * With [homeTabPage] the page is hosted as a tab (no back header, larger bottom padding) and
 * counts as resumed only while the themes tab is selected with an empty route stack.
 */
@Composable
internal fun EngineSoundSelectionScreen(
    appState: AppUiState,
    onBack: () -> Unit,
    homeTabPage: Boolean = false,
) {
    // Context is read here because the playback object below is built with it.
    val context = LocalContext.current
    val assets = rememberEngineSoundAssets(appState)
    val scope = rememberCoroutineScope()
    // Keyed on assets like the list state below, so a new assets instance also gets a new preview
    // player. The scope comes from rememberCoroutineScope, which is cancelled when this composable
    // leaves composition.
    val playback = remember(assets) {
        EngineSoundPlayback(context, scope, EngineSoundPlaybackMode.PREVIEW)
    }
    val playbackState by playback.state.collectAsState()
    val previewError by playback.error.collectAsState()
    // The lifecycle flag is checked first in screenResumed; when it is false, the route checks are
    // skipped.
    val lifecycleResumed = rememberEngineSoundResumed(playback)
    // As a tab page, the screen is resumed only with the themes destination selected and nothing
    // pushed on the route stack. Standalone, EngineSounds must be the top route, so pushing any
    // route on top makes this false.
    val screenResumed = when {
        !lifecycleResumed -> false
        homeTabPage -> (appState.selectedDestination == AppDestination.DASHBOARD_THEMES && appState.routeStack.isEmpty())
        else -> appState.routeStack.lastOrNull() == AppRoute.EngineSounds
    }
    // Demos only animate while the sound is actually playing.
    val demoSnapshot = rememberDashboardDemoSnapshot(
        screenResumed && playbackState == EngineSoundPlaybackState.PLAYING,
    ).value
    // SideEffect runs after every successful recomposition, so the player always gets the snapshot
    // and resumed flag read in the latest composition.
    SideEffect {
        playback.update(demoSnapshot, screenResumed)
    }
    // Every piece of local state below uses assets as its key, so swapping assets clears it all.
    var sounds by remember(assets) { mutableStateOf<List<EngineSoundDescriptor>>(emptyList()) }
    // Seeded synchronously from the stored selection, so the current sound can show a border
    // before the catalog arrives.
    var selected by remember(assets) { mutableStateOf<EngineSoundDescriptor?>(assets.selected()) }
    var previewSound by remember(assets) { mutableStateOf<EngineSoundDescriptor?>(null) }
    // Starts true so the spinner shows before the first catalog load finishes.
    var loading by remember(assets) { mutableStateOf(true) }
    // Non-null while a selection is being stored. This disables every card and stops the drive
    // switch from turning on, so only one store runs at a time.
    var applyingId by remember(assets) { mutableStateOf<String?>(null) }
    var message by remember(assets) { mutableStateOf<String?>(null) }
    // Only the retry button changes this. As a key of the catalog effect, each increment runs the
    // load again.
    var reloadNonce by remember(assets) { mutableStateOf(0) }
    // Holds the latest selection job so that disposal and preview taps can cancel it.
    var pendingStart by remember(assets) { mutableStateOf<Job?>(null) }

    // screenResumed is passed in two argument positions. The lambda puts a prompt to pick a sound
    // into the message line.
    val drive = rememberEngineSoundControl(
        appState,
        screenResumed,
        { message = "请先点选一款声浪" },
        screenResumed,
    )

    // Cancels a pending selection job when assets changes or the screen leaves composition.
    DisposableEffect(assets) {
        // Cancelling the job also runs its finally block, which clears applyingId.
        onDispose { pendingStart?.cancel() }
    }

    // Runs only when the error value changes. A null error leaves the current message as it is,
    // and an identical error repeated in a row is not posted again.
    LaunchedEffect(previewError) {
        previewError?.let { message = it }
    }
    LaunchedEffect(drive.error) {
        drive.error?.let { message = it }
    }
    // Runs again whenever assets or reloadNonce changes. The previous message is cleared first, so
    // a stale error does not sit above a fresh list.
    LaunchedEffect(assets, reloadNonce) {
        loading = true
        message = null
        try {
            // On failure, sounds keeps its previous value: an empty list on the first load, which
            // leads to the retry UI.
            sounds = assets.catalog()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a restart from a key change is not shown as a load
            // error.
            throw e
        } catch (e: Exception) {
            message = "暂时无法加载音色，请稍后重试"
        } finally {
            // Also runs on cancellation. The restarted effect sets loading back to true straight
            // away.
            loading = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The tab page has no back header. The spacer takes the header's place at the top instead.
        if (homeTabPage) {
            Spacer(Modifier.height(44.dp))
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(modifier = Modifier.align(Alignment.CenterStart)) {
                    // Preview playback is stopped before navigating away, so it does not keep
                    // playing after the page is left.
                    MaodouBackButton {
                        playback.stop()
                        onBack()
                    }
                }
                MaodouText(
                    text = "选择声浪",
                    color = MaodouColors.primaryText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // canStart only gates turning the switch on. The switch itself uses canStart || checked as
        // its enabled state, so a running drive can always be turned off.
        EngineSoundDriveSwitch(
            state = drive.state,
            canStart = screenResumed && selected != null && applyingId == null,
            onStart = {
                playback.stop()
                previewSound = null
                drive.start()
            },
            onStop = drive.stop,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 12.dp),
        )

        // The message sits between the switch and the list and shows only when it is non-null.
        message?.let { text ->
            MaodouText(
                text,
                modifier = Modifier.padding(bottom = 12.dp),
                color = MaodouColors.secondaryText,
                fontSize = 13.sp,
            )
        }
        // The LazyColumn below is still composed while loading, but it is empty until sounds
        // arrive.
        if (loading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = MaodouColors.primaryText)
            }
        } else if (sounds.isEmpty()) {
            // Offer a retry that re-runs the catalog build.
            MaodouText(
                text = "暂无可用声浪",
                modifier = Modifier.padding(top = 24.dp),
                color = MaodouColors.secondaryText,
            )
            // Bumping the nonce restarts the catalog LaunchedEffect, which resets loading and
            // message itself.
            TextButton(onClick = { reloadNonce++ }) { MaodouText("重试") }
        }
        // weight(1f) gives the list the height left over by the header, switch and message. The
        // tab page adds 104dp of bottom padding where the standalone page adds 24dp.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .selectableGroup()
                .testTag("engine-sound-list"),
            contentPadding = PaddingValues(
                start = 2.dp,
                top = if (homeTabPage) 4.dp else 2.dp,
                end = 2.dp,
                bottom = if (homeTabPage) 104.dp else 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Sound ids are used as item keys. LazyColumn keys must be unique, so two sounds with
            // the same id would fail at runtime.
            items(sounds, key = { it.id }) { sound ->
                EngineSoundCard(
                    sound = sound,
                    assets = assets,
                    selected = selected?.id == sound.id,
                    previewing = previewSound?.id == sound.id,
                    playbackState = playbackState,
                    enabled = screenResumed && applyingId == null,
                    onSelect = {
                        message = null
                        // Stores the choice first; the selection and a running drive sound follow
                        // only once it is stored, so a failed download keeps the previous sound.
                        applyingId = sound.id
                        pendingStart = scope.launch {
                            // Cards are disabled while applyingId is set, so a second tap cannot
                            // start an overlapping store.
                            try {
                                assets.select(sound)
                                // Reading the selection back from assets, rather than using the
                                // tapped sound, keeps the border in step with what was actually
                                // stored.
                                selected = assets.selected()
                                drive.reloadSelectedIfActive()
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                // selected is left untouched here, so the previous sound keeps its
                                // border.
                                message = "下载失败，已保留原声浪，请重试"
                            } finally {
                                applyingId = null
                            }
                        }
                    },
                    onPreview = {
                        pendingStart?.cancel()
                        if (previewSound?.id == sound.id) {
                            // Tapping the sound that is already previewing stops it, whether it is
                            // still loading or already playing.
                            playback.stop()
                            previewSound = null
                        } else {
                            // A different sound stops the drive first, then marks the new sound as
                            // previewing before playback starts.
                            drive.stop()
                            previewSound = sound
                            playback.preview(assets, sound)
                        }
                    },
                )
            }
        }
    }
}

/**
 * "驾驶声浪" drive switch card. Checked while the state is not OFF; the loading state shows
 * a progress spinner in the thumb.
 */
@Composable
private fun EngineSoundDriveSwitch(
    state: EngineSoundPlaybackState,
    canStart: Boolean,
    onStart: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // LOADING counts as on, so the switch shows on while the sound starts and switching it off
    // then calls onStop.
    val checked = state != EngineSoundPlaybackState.OFF
    Row(
        modifier = modifier
            .maodouGlassCard(RoundedCornerShape(20.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MaodouText(
            text = "驾驶声浪",
            modifier = Modifier.weight(1f),
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The new checked value picks the callback. The switch's position still comes only from
        // state, so it moves once the caller's state changes.
        Switch(
            checked = checked,
            onCheckedChange = { wantOn ->
                if (wantOn) {
                    onStart()
                } else {
                    onStop()
                }
            },
            modifier = Modifier
                .testTag("engine-sound-drive-switch")
                .semantics {
                    contentDescription = "驾驶声浪"
                    // This when covers all three states with no else branch, so adding a state to
                    // the enum means adding a description here.
                    stateDescription = when (state) {
                        EngineSoundPlaybackState.OFF -> "已关闭"
                        EngineSoundPlaybackState.LOADING -> "开启中"
                        EngineSoundPlaybackState.PLAYING -> "已开启"
                    }
                },
            thumbContent = if (state == EngineSoundPlaybackState.LOADING) {
                {
                    CircularProgressIndicator()
                }
            } else {
                null
            },
            enabled = canStart || checked,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = MaodouColors.blueAccent,
                checkedBorderColor = Color.Transparent,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = Color.White.copy(alpha = 0.16f),
                uncheckedBorderColor = Color.Transparent,
                disabledCheckedBorderColor = Color.Transparent,
                disabledUncheckedBorderColor = Color.Transparent,
            ),
        )
    }
}

/**
 * Draws one 16:9 sound card: a cover image or the sound name, a name row, and a preview button
 * whose label, icon and accessibility text follow whether this card is previewing and the shared
 * playback state. Selecting the card and previewing go through separate callbacks, and enabled
 * gates both the card and the preview button.
 */
@Composable
internal fun EngineSoundCard(
    sound: EngineSoundDescriptor,
    assets: EngineSoundAssets,
    selected: Boolean,
    previewing: Boolean,
    playbackState: EngineSoundPlaybackState,
    enabled: Boolean,
    onSelect: () -> Unit,
    onPreview: () -> Unit,
) {
    // The cover loads again when assets or the cover hash changes. A sound with no cover uses null
    // as its key. Any load error other than cancellation gives null, which falls back to the name
    // text.
    val cover by produceState<ImageBitmap?>(
        initialValue = null,
        key1 = assets,
        key2 = sound.cover?.hash,
    ) {
        value = try {
            assets.loadCover(sound)?.asImageBitmap()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
    val shape = RoundedCornerShape(20.dp)
    // The whole card is the selectable target; the preview button below is a separate
    // clickable so it does not switch the selection.
    MaodouGlassCard(
        Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .testTag("engine-sound-select-${sound.id}")
            .then(
                if (selected) {
                    Modifier.border(2.dp, MaodouColors.primaryText, shape)
                } else {
                    Modifier
                },
            )
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onSelect,
            ),
        shape = shape,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = 10.dp, top = 10.dp, end = 10.dp)
                .clip(RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Until the cover loads, or if it fails, the sound name is shown in the image area
            // instead.
            cover?.let { bitmap ->
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("engine-sound-cover-${sound.id}"),
                    contentScale = ContentScale.Fit,
                )
            } ?: MaodouText(
                text = sound.name,
                color = MaodouColors.secondaryText,
                fontSize = 18.sp,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 12.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MaodouText(
                text = sound.name,
                modifier = Modifier.weight(1f),
                color = MaodouColors.primaryText,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // A sound that is previewing and still loading shows the cancel-loading label. Once
            // playing, it shows the stop-preview label. Every other card shows the plain preview
            // label.
            val previewLabel = when {
                previewing && playbackState == EngineSoundPlaybackState.LOADING -> "取消加载"
                previewing -> "停止试听"
                else -> "试听"
            }
            // The label and icon are dimmed when the card is disabled, for example while a
            // selection is being stored.
            val labelColor = if (enabled) MaodouColors.primaryText else MaodouColors.secondaryText
            Row(
                modifier = Modifier
                    .height(36.dp)
                    .maodouGlassCard(RoundedCornerShape(18.dp))
                    .testTag("engine-sound-preview-${sound.id}")
                    .semantics { contentDescription = "$previewLabel ${sound.name}" }
                    .clickable(enabled = enabled, role = Role.Button, onClick = onPreview)
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner is shown only for the card being previewed. Other cards keep their
                // play icon even while some other sound is loading.
                if (previewing && playbackState == EngineSoundPlaybackState.LOADING) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = labelColor,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Canvas(
                        modifier = Modifier.size(20.dp),
                    ) {
                        if (previewing) {
                            // This stop square is inset by 20 percent on each side. In the 20dp
                            // box, that gives a 12dp square starting at 4dp from the top-left
                            // corner.
                            drawRoundRect(
                                color = labelColor,
                                topLeft = Offset(size.width * 0.2f, size.height * 0.2f),
                                size = Size(size.width * 0.6f, size.height * 0.6f),
                                cornerRadius = CornerRadius(2.dp.toPx()),
                            )
                        } else {
                            val playPath = Path().apply {
                                // The triangle points are (30%, 15%), (85%, 50%) and (30%, 85%) of
                                // the box, which is (6, 3), (17, 10) and (6, 17) dp in the 20dp
                                // box.
                                moveTo(size.width * 0.30f, size.height * 0.15f)
                                lineTo(size.width * 0.85f, size.height * 0.50f)
                                lineTo(size.width * 0.30f, size.height * 0.85f)
                                close()
                            }
                            drawPath(playPath, color = labelColor)
                        }
                    }
                }
                // While previewing, the visible text is the short stop word in both the loading
                // and playing states. The content description still carries the full previewLabel.
                MaodouText(
                    text = if (previewing) "停止" else previewLabel,
                    color = labelColor,
                    fontSize = 14.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Compact toggle chip for engine sound playback. */
@Composable
fun EngineSoundToggle(
    state: EngineSoundPlaybackState,
    onToggle: () -> Unit,
) {
    // LOADING counts as on here as well, so the chip reads as toggled on while the sound starts.
    val on = state != EngineSoundPlaybackState.OFF
    // onValueChange ignores the new value and just calls onToggle, leaving the caller to decide
    // what the next state is.
    Box(
        modifier = Modifier
            .height(44.dp)
            .maodouGlassCard(RoundedCornerShape(22.dp), null)
            .toggleable(
                value = on,
                role = Role.Switch,
                onValueChange = { onToggle() },
            )
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label comes from the full three-state value, while the text colour only uses the on
        // flag.
        val label = when (state) {
            EngineSoundPlaybackState.OFF -> "声浪 关"
            EngineSoundPlaybackState.LOADING -> "加载中…"
            EngineSoundPlaybackState.PLAYING -> "声浪 开"
        }
        MaodouText(
            text = label,
            color = if (on) MaodouColors.greenAccent else Color.White,
            fontSize = 13.sp,
        )
    }
}
