/*
 * Chooses and draws one dashboard theme for the run screen. A renderer check first blanks web
 * themes that cannot run yet. A string match on theme.id then picks a dedicated composable, which
 * gets state.snapshot for gauge data and state.speedUnit for units, while the map-drawing branches
 * get the separate snapshot parameter. Ids with no match fall back by renderer: web themes go to a
 * surface built by dashboardSurfaceContent, and anything else goes to an unsupported-renderer
 * view. A remembered bitmap slot is shared only with the dual-dial map content.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import com.telnovel.tesla.model.DashboardTheme
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.model.ThemeRenderer

/**
 * Renders the selected theme fullscreen.
 */
@Composable
private fun DashboardThemePage(
    theme: DashboardTheme,
    state: DashboardRunUiState,
    mapKey: String,
    snapshot: ThemeDataSnapshot,
    selected: Boolean,
    direction: DashboardDirection,
    active: Boolean,
    mapActive: Boolean,
    overlayControlsVisible: Boolean,
    navigationBackgroundId: String,
    onAction: (DashboardRunAction) -> Unit
) {
    // Web themes show a black placeholder until the runtime is enabled and the snapshot is current.
    when (theme.renderer) {
        // Both conditions must hold for a web theme to draw. If the runtime is enabled but
        // webSnapshotCurrent is false, the page still stays black. Non-web renderers skip this
        // check entirely.
        ThemeRenderer.WEB -> if (!dashboardRuntimeEnabled(state.phase) || !state.webSnapshotCurrent) {
            Box(Modifier.fillMaxSize().background(Color.Black))
            return
        }
        else -> Unit
    }
    // Keyed on theme id, mapKey and mapActive, so changing any of them resets the slot to null.
    // Only the dual-dial branch uses it: dualDialThemeContent may write a bitmap into it, and the
    // branch reads it back.
    val themeMapBitmap = remember(theme.id, mapKey, mapActive) { mutableStateOf<ImageBitmap?>(null) }

    // The id match comes before the renderer, so a listed id is drawn by its own composable
    // whatever its renderer. Some themes take animation from dashboardRuntimeEnabled(state.phase),
    // while others take it from active.
    when (theme.id) {
        "ivory-scale" -> IvoryScaleDashboardTheme(
            snapshot = state.snapshot,
            unitPreference = state.speedUnit,
            active = dashboardRuntimeEnabled(state.phase),
            steeringReturnVisible = active
        )

        "red-ring-dashboard" -> RedRingDashboardScreen(
            snapshot = state.snapshot,
            unitPreference = state.speedUnit,
            animationEnabled = dashboardRuntimeEnabled(state.phase),
            steeringReturnVisible = active
        )

        "neon-terrain" -> NeonTerrainDashboardTheme(
            snapshot = state.snapshot,
            preference = state.speedUnit,
            animationEnabled = dashboardRuntimeEnabled(state.phase),
            steeringReturnVisible = active,
            firmwarePartialLane = navigationLaneGuidanceContent(state.snapshot)
        )

        "golden-dunes" -> GoldenDunesDashboardTheme(
            snapshot = state.snapshot,
            preference = state.speedUnit,
            animated = dashboardRuntimeEnabled(state.phase),
            steeringReturnVisible = active,
            firmwarePartialLane = navigationLaneGuidanceContent(state.snapshot)
        )

        "music-dual-dial-dashboard" -> {
            // The artwork is resolved from state.snapshot.media before the theme is called, so the
            // theme receives an artwork value rather than raw media data.
            val mediaArtwork = rememberMusicArtwork(state.snapshot.media)
            MusicDualDialDashboardTheme(
                snapshot = state.snapshot,
                preference = state.speedUnit,
                active = active,
                mediaArtwork = mediaArtwork,
                navigationProgress = state.snapshot.preferredNavigation.progress,
                topContent = navigationLaneGuidanceContent(state.snapshot)
            )
        }

        "ravine" -> RavineDashboardTheme(
            snapshot = state.snapshot,
            unitPreference = state.speedUnit,
            animationEnabled = dashboardRuntimeEnabled(state.phase),
            steeringReturnVisible = active
        )

        "simple" -> SimpleDashboardTheme(
            snapshot = state.snapshot,
            preference = state.speedUnit,
            preferences = state.screenInfo
        )

        "blue-orbit-dashboard" -> BlueOrbitDashboardTheme(
            snapshot = state.snapshot,
            speedPreference = state.speedUnit,
            animated = active,
            previewOnly = state.snapshot.presentationSource == PresentationSource.PREVIEW_DEFAULT
        )

        "lightspeed" -> LightspeedDashboardTheme(
            snapshot = state.snapshot,
            preference = state.speedUnit,
            animationEnabled = dashboardRuntimeEnabled(state.phase),
            steeringReturnVisible = active,
            powerSaveMode = rememberDashboardPowerSaveMode()
        )

        "navigation-dashboard" -> {
            // The lambda is remembered against state and onAction, so it is rebuilt whenever state
            // changes and always sees the current phase and offerAuthorizationBenefit.
            val openNavigation = remember(state, onAction) { {
                // The tap routes by phase. For example, MEMBERSHIP_REQUIRED sends OpenMembership
                // instead of opening address search. Every phase not listed here, including normal
                // running, opens address search.
                when (state.phase) {
                    DashboardRunPhase.AUTHORIZATION_REQUIRED ->
                        onAction(DashboardRunAction.OpenAuthorization(state.offerAuthorizationBenefit))

                    DashboardRunPhase.MEMBERSHIP_REQUIRED ->
                        onAction(DashboardRunAction.OpenMembership)

                    else -> onAction(DashboardRunAction.OpenAddressSearch)
                }
            } }
            // Unlike the gauge themes, this theme gets the whole state plus the snapshot
            // parameter. It treats active as its selected flag and passes navigationBackgroundId
            // as the backdrop key.
            NavigationDashboardTheme(
                state = state,
                mapKey = mapKey,
                selected = active,
                overlayControlsVisible = overlayControlsVisible,
                backdropKey = navigationBackgroundId,
                onOpenNavigation = openNavigation,
                mapActive = mapActive,
                snapshot = snapshot
            )
        }

        "dual-dial-dashboard" -> {
            // Reading .value during composition subscribes this branch to the slot. When the map
            // content stores a bitmap, the theme recomposes and receives it as mapBitmap.
            val bitmap = themeMapBitmap.value
            // The map is suppressed while overlay controls are visible. The lane guidance here
            // gets an explicit progress of 44f rather than the default the other themes use.
            DualDialDashboardTheme(
                snapshot = state.snapshot,
                unitPreference = state.speedUnit,
                mapSuppressed = overlayControlsVisible,
                mapContent = {
                    dualDialThemeContent(snapshot, mapKey, mapActive, state, themeMapBitmap, this)
                },
                firmwarePartialLane = navigationLaneGuidanceContent(
                    snapshot = state.snapshot,
                    progress = 44f
                ),
                steeringReturnVisible = active,
                mapBitmap = bitmap
            )
        }

        "neon-horizon" -> NeonHorizonDashboardTheme(
            snapshot = state.snapshot,
            unitPreference = state.speedUnit,
            animationEnabled = dashboardRuntimeEnabled(state.phase),
            steeringReturnVisible = active,
            firmwarePartialLane = navigationLaneGuidanceContent(state.snapshot)
        )

        "native-music" -> {
            // Works the same way as the other music theme: the artwork is resolved once per
            // composition from the media in state.snapshot.
            val mediaArtwork = rememberMusicArtwork(state.snapshot.media)
            NativeMusicDashboardTheme(
                snapshot = state.snapshot,
                unitPreference = state.speedUnit,
                animationEnabled = dashboardRuntimeEnabled(state.phase),
                steeringReturnVisible = active,
                mediaArtwork = mediaArtwork
            )
        }

        "lunar-rover" -> LunarRoverDashboardTheme(
            snapshot = state.snapshot,
            preference = state.speedUnit,
            dynamicEvidenceAvailable = dashboardRuntimeEnabled(state.phase),
            dynamicSessionActive = active,
            mapContent = {
                DashboardMapCanvas(
                    snapshot = snapshot,
                    mapKey = mapKey,
                    selected = mapActive,
                    preference = state.speedUnit,
                    active = true
                )
            },
            mapReady = mapActive || LocalDashboardMapFold.current == DashboardMapFold.FOLDING
        )

        else -> when (theme.renderer) {
            // A web theme reaches this point only after passing the earlier gate, so the runtime
            // is enabled and its snapshot is current.
            ThemeRenderer.WEB -> DashboardNativeThemeSurface {
                // This is the only use of selected and direction in the function; every named
                // theme above ignores them.
                dashboardSurfaceContent(state, theme, active, onAction, mapKey, snapshot, selected, direction)
            }
            else -> UnsupportedRendererState(theme)
        }
    }
}
