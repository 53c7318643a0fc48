package com.telnovel.tesla.app

import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.model.ChargingEvent
import java.time.Instant

@Composable
private fun ChargingDetailFeatureScreen(
    uiState: ChargingDetailUiState,
    adapter: ChargingFeatureAdapter,
    presentation: ChargingDetailPresentation,
    presentationFrame: ChargingDetailPresentation.Frame,
    event: ChargingEvent,
    originalEvent: ChargingEvent,
    savedEvent: ChargingEvent,
    events: List<ChargingEvent>,
    onBack: () -> Unit,
) {
    val scrollState = rememberScrollState()
    // Saveable so an open price editor survives recreation; the initial flag is read only when no
    // saved value exists.
    var priceEditorField by rememberSaveable {
        mutableStateOf(if (uiState.priceEditorInitiallyVisible) DetailPricingField.UNIT_PRICE else null)
    }
    var sourceLookupVisible by rememberSaveable { mutableStateOf(false) }
    // Refreshed on each resume so time-based values are not stale after the app returns from the
    // background; plain remember restarts it on recreation.
    var nowState by remember { mutableStateOf(Instant.now()) }
    var foreground by remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val isPreview = LocalInspectionMode.current
    DisposableEffect(lifecycleOwner, isPreview) {

        // Previews have no real lifecycle to observe.
        if (isPreview) {
            return@DisposableEffect onDispose {}
        }

        val observer = LifecycleEventObserver { _, event ->

            when (event) {

                Lifecycle.Event.ON_RESUME -> {

                    foreground = true

                    nowState = Instant.now()
                }

                // Either event clears the flag, so foreground is true only between a resume and
                // the next pause.
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP -> {

                    foreground = false
                }

                else -> Unit
            }
        }

        // Adding the observer replays events up to the current state, so an already resumed screen
        // gets ON_RESUME at once and sets the clock.
        lifecycleOwner.lifecycle.addObserver(observer)

        // Removing the observer stops updates after this screen leaves composition or the owner
        // changes.
        onDispose {

            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    ChargingDetailPresentationEffect(
        frame = presentationFrame,
        onCommit = { frame -> presentation.commit(frame) },
    )

    MaodouScrollEdgeLayout(
        modifier = Modifier.navigationBarsPadding(),
        state = scrollState,
        navigationBar = { DetailNavigationBar(onBack) },
    ) { topInset ->
        ChargingDetailFeatureContent(
            topInset = topInset,
            scrollState = scrollState,
            uiState = uiState,
            adapter = adapter,
            event = event,
            originalEvent = originalEvent,
            events = events,
            presentationFrame = presentationFrame,
            isPreview = isPreview,
            savedEvent = savedEvent,
            priceEditorField = priceEditorField,
            onPriceEditorFieldChange = { field -> priceEditorField = field },
        )
    }
}
