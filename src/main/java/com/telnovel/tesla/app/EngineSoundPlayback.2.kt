package com.telnovel.tesla.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.model.ThemeSpeedSource

import java.time.Duration
import java.time.Instant

internal fun engineSoundPreviewDrive(snapshot: ThemeDataSnapshot?): EngineSoundDrive {
    val speed = snapshot?.speedKilometersPerHour
    // The preview drives sound only from DEMO data with a finite speed in 0..350 km/h. Anything
    // else yields a silent, non-live drive.
    return if (snapshot?.presentationSource == PresentationSource.DEMO &&
        speed != null &&
        speed.isFinite() &&
        speed in 0.0..350.0
    ) {
        EngineSoundDrive(
            speedKilometersPerHour = speed,
            powerKilowatts = snapshot.powerKilowatts,
            accelerationMetersPerSecondSquared = snapshot.accelerationMetersPerSecondSquared,
            liveDrive = true,
        )
    } else {
        EngineSoundDrive(
            speedKilometersPerHour = 0.0,
            powerKilowatts = null,
            accelerationMetersPerSecondSquared = null,
            liveDrive = false,
        )
    }
}

internal fun engineSoundDrive(snapshot: ThemeDataSnapshot?, now: Instant): EngineSoundDrive {
    val data = snapshot ?: return EngineSoundDrive(
        speedKilometersPerHour = 0.0,
        powerKilowatts = null,
        accelerationMetersPerSecondSquared = null,
        liveDrive = false,
    )
    // Gear D or R gives a 2 s window for Bluetooth speed and drive data, otherwise 5 s. GPS speed
    // always uses 5 s.
    val speedFreshness = if (data.gear in listOf("D", "R")) 2_000L else 5_000L
    val speed = data.speedKilometersPerHour
    val speedUpdatedAt = data.speedUpdatedAt
    val speedFresh = when (data.speedSource) {
        ThemeSpeedSource.BLUETOOTH -> {
            data.vehicleBluetoothConnected &&
                speedUpdatedAt != null &&
                Duration.between(speedUpdatedAt, now).toMillis() in 0..speedFreshness
        }

        ThemeSpeedSource.GPS -> {
            speedUpdatedAt != null &&
                Duration.between(speedUpdatedAt, now).toMillis() in 0..5_000L
        }

        else -> false
    }
    val live = data.presentationSource == PresentationSource.LIVE &&
        speedFresh &&
        speed != null &&
        speed.isFinite() &&
        speed in 0.0..350.0
    val driveUpdatedAt = data.vehicleDriveUpdatedAt
    // Power is kept only for live Bluetooth speed whose drive data is fresh within the same
    // window. Otherwise it is null even if the snapshot has a value.
    val power = if (
        live &&
        data.speedSource == ThemeSpeedSource.BLUETOOTH &&
        driveUpdatedAt != null &&
        Duration.between(driveUpdatedAt, now).toMillis() in 0..speedFreshness
    ) {
        data.powerKilowatts
    } else {
        null
    }
    return EngineSoundDrive(
        speedKilometersPerHour = speed ?: 0.0,
        powerKilowatts = power,
        accelerationMetersPerSecondSquared = data.accelerationMetersPerSecondSquared,
        liveDrive = live,
    )
}

@Composable
internal fun rememberEngineSoundAssets(appState: AppUiState): EngineSoundAssets {
    val context = LocalContext.current
    val environment = ApiServerSelection.environmentName(context)
    // Joins issuer, subject and VIN with "|". A change to any of them, or to the environment,
    // builds new assets and so a new player.
    val identity = listOf(
        appState.account.teslaIssuer,
        appState.account.teslaSubject,
        appState.account.selectedVin,
    ).joinToString("|")
    return remember(environment, identity) {
        EngineSoundAssets(context, environment, identity)
    }
}

@Composable
internal fun rememberEngineSoundResumed(player: EngineSoundPlayback): Boolean {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val resumed = remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(player, lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            resumed.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            // Only leaving RESUMED is pushed here. Becoming visible again reaches the player
            // through update in the SideEffect.
            if (!resumed.value) player.updateVisibility(false)
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                when (intent?.action) {
                    Intent.ACTION_SCREEN_OFF -> {
                        resumed.value = false
                        player.updateVisibility(false)
                    }

                    // Audio becoming noisy stops playback outright instead of just hiding it.
                    AudioManager.ACTION_AUDIO_BECOMING_NOISY -> player.stop()
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            context.unregisterReceiver(receiver)
            // Hides the player whenever the player or lifecycle key changes or the composable
            // leaves.
            player.updateVisibility(false)
        }
    }
    return resumed.value
}

@Composable
internal fun rememberEngineSoundControl(
    appState: AppUiState,
    allowed: Boolean,
    openSelection: () -> Unit,
    pageVisible: Boolean = appState.routeStack.lastOrNull() is AppRoute.DashboardRun,
): EngineSoundControl {
    val context = LocalContext.current
    val assets = rememberEngineSoundAssets(appState)
    val scope = rememberCoroutineScope()
    val player = remember(assets) { EngineSoundPlayback(context, scope) }
    val state by player.state.collectAsState()
    val error by player.error.collectAsState()
    val resumed = rememberEngineSoundResumed(player)
    val visible = allowed && resumed && pageVisible
    // Runs after every successful composition, so the player always gets the latest theme data and
    // visibility.
    SideEffect {
        player.update(appState.themeData, visible)
    }
    DisposableEffect(player, visible, state) {
        // Data is subscribed only while visible and not OFF. A key change closes the old
        // subscription first.
        val subscription = if (visible && state != EngineSoundPlaybackState.OFF) {
            DashboardThemeDataSubscriptions.coordinator.subscribe(
                setOf(
                    ThemeDataRequirement.SPEED,
                    ThemeDataRequirement.VEHICLE,
                    ThemeDataRequirement.LOCATION,
                ),
            )
        } else {
            null
        }
        onDispose {
            subscription?.close()
        }
    }
    return EngineSoundControl(
        state = state,
        error = error,
        onStart = {
            if (visible && player.state.value == EngineSoundPlaybackState.OFF) {
                if (assets.selected() == null) {
                    openSelection()
                } else {
                    player.start(assets)
                }
            }
        },
        onStop = { player.stop() },
        onReload = { player.reloadSelectedIfActive(assets) },
    )
}
