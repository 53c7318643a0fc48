/*
 * Shows every catalog control by group and turns taps into ContinueModalSelection actions rather
 * than running commands directly. When the state later carries an Offer, an effect keyed by the
 * offer id decides among a seat heat picker, a temperature picker, a confirmation or an
 * unavailable notice, then consumes the offer. These four outcomes live in local remembered state,
 * and each dialog clears its own state when closed. The catalog is used only when its VIN matches
 * the selected one, and a lifecycle observer refreshes it on every resume. Members only: other
 * accounts see a membership notice instead of controls.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.VehicleControlRecipe
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.parity.IosAlertDialog
import com.telnovel.tesla.ui.theme.MaodouColors
import java.time.Instant

/**
 * The full remote-control panel: every catalog control by group. A tap asks the model to continue
 * the modal selection; an offer it makes back opens the seat heat or temperature picker, or asks to
 * confirm a command that needs no picker.
 */
@Composable
internal fun VehicleControlsFeatureScreen(
    state: AppUiState,
    onBack: () -> Unit,
    onAction: (VehicleControlsAction) -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The resume observer is registered once per lifecycle, so it calls through this updated state
    // to reach the current onAction.
    val latestAction = rememberUpdatedState(onAction)
    val seatHeatSelection = remember { mutableStateOf<SeatHeatOffer?>(null) }
    val temperatureTarget = remember { mutableStateOf<VehicleTemperatureOffer?>(null) }
    val confirmation = remember { mutableStateOf<VehicleControlsAction?>(null) }
    val unavailable = remember { mutableStateOf(false) }
    // The catalog is refreshed on every resume.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) latestAction.value(VehicleControlsAction.RefreshCatalog)
        }
        lifecycle.addObserver(observer)
        VehicleControlsFeatureScreenDisposable(lifecycle, observer, seatHeatSelection, temperatureTarget)
    }
    // A null owner shows the account-not-ready message, and no controls or pickers are built.
    val owner = HomeControlOwner.from(state.account, ApiServerSelection.environmentName(context))
    // A catalog loaded for another vehicle is treated as missing; the VIN match ignores case.
    val catalog = state.vehicleControlCatalog?.takeIf { it.vin.equals(state.account.selectedVin, ignoreCase = true) }
    // Rendering reruns only when the catalog object changes.
    val controls = remember(catalog) { renderVehicleControlCatalog(catalog) }
    // True while any command runs, whatever its identifier; every cell gets this same flag.
    val executing = state.vehicleControlExecutionState is VehicleControlExecutionState.Executing
    val member = state.membership.state in setOf(MembershipState.ACTIVE, MembershipState.TRIAL)
    val offer = state.vehicleControlModalSelection as? VehicleControlModalSelection.Offer
    // Keyed by the offer id, so each new offer is handled once. A null offer does nothing.
    LaunchedEffect(offer?.id) {
        offer ?: return@LaunchedEffect
        val control = controls.firstOrNull { it.identifier == offer.identifier }
        if (owner != null && control != null) {
            // Built only when the tapped control has a set_seat_heat action.
            seatHeatSelection.value = control.actions["set_seat_heat"]?.let { SeatHeatOffer.create(owner, state.routeStack, it) }
            // A set_temperature action wins. Otherwise a KEEP_TEMPERATURE recipe opens the picker
            // in KEEP mode with the recipe parameters.
            temperatureTarget.value = control.actions["set_temperature"]
                ?.let { VehicleTemperatureOffer.create(VehicleTemperatureMode.SET, owner, state.routeStack, it.parameters) }
                ?: control.takeIf { it.recipeIdentifier == VehicleControlRecipe.KEEP_TEMPERATURE.identifier }
                    ?.let { VehicleTemperatureOffer.create(VehicleTemperatureMode.KEEP, owner, state.routeStack, it.recipeParameters) }
            // A confirmation is kept only when no picker was built, so a picker always wins over a
            // plain confirm. Decisions other than Execute and ExecuteRecipe give no confirmation.
            confirmation.value = when (val decision = control.modalTapDecision(catalog, Instant.now())) {
                is VehicleControlTapDecision.Execute -> VehicleControlsAction.Execute(decision.action, decision.parameters, offer.account)
                is VehicleControlTapDecision.ExecuteRecipe -> VehicleControlsAction.ExecuteRecipe(decision.recipe, decision.enabled, offer.account)
                else -> null
            }?.takeIf { seatHeatSelection.value == null && temperatureTarget.value == null }
        }
        // Shows the unavailable notice when the offer produced nothing to show.
        unavailable.value = seatHeatSelection.value == null && temperatureTarget.value == null && confirmation.value == null
        // Sent on every path, after the local dialogs are decided.
        latestAction.value(VehicleControlsAction.ConsumeModalOffer(offer.id))
    }
    val listState = rememberLazyListState()
    MaodouScrollEdgeLayout(
        listState = listState,
        navigationBar = {
            Box(Modifier.fillMaxWidth().height(52.dp)) {
                MaodouBackButton(modifier = Modifier.align(Alignment.CenterStart).padding(start = 16.dp), onClick = onBack)
                MaodouText("车辆控制", Modifier.align(Alignment.Center), MaodouColors.primaryText, fontSize = 17.sp)
            }
        },
    ) { topPadding ->
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().vehicleControlsPullToClose(listState, LocalVehicleControlsPullToClose.current, onBack),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = topPadding, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // At most one message item appears, and the membership check comes first. An account
            // that is not a member sees only the notice and the button to open membership.
            when {
                !member -> item {
                    VehicleControlsMessage("会员已过期")
                    TextButton({ onAction(VehicleControlsAction.OpenMembership) }) { MaodouText("查看会员") }
                }
                owner == null -> item(content = VehicleControlsScreenLambdas.accountNotReadyMessage)
                catalog == null && state.vehicleControlCatalogLoading -> item(content = VehicleControlsScreenLambdas.refreshingMessage)
                catalog == null -> item { VehicleControlsMessage(vehicleControlReason(state.vehicleControlCatalogError)) }
            }
            // Groups appear in enum order, and groups with no controls get no header.
            if (member && owner != null) VehicleControlGroup.entries.forEach { group ->
                val groupControls = controls.filter { it.group == group }
                if (groupControls.isNotEmpty()) {
                    item(key = group.name) { MaodouText(group.title, color = MaodouColors.secondaryText, fontSize = 13.sp) }
                    // Controls are laid out two per row. A lone last control gets a spacer so it
                    // keeps half the width.
                    items(groupControls.chunked(2)) { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            row.forEach { control ->
                                QuickControlCell(
                                    control,
                                    !control.available,
                                    isVehicleControlExecuting(control.identifier, state.vehicleControlExecutionState),
                                    !executing,
                                    Modifier.weight(1f).height(72.dp),
                                ) { onAction(VehicleControlsAction.ContinueModalSelection(control.identifier, state.account)) }
                            }
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
            item(content = VehicleControlsScreenLambdas.bottomSpacer)
        }
    }
    // Confirming sends set_seat_heat with the chosen seat and level as parameters.
    seatHeatSelection.value?.let { seatOffer -> SeatHeatPicker(seatOffer, seatHeatSelection) { seat, level ->
        onAction(VehicleControlsAction.Execute("set_seat_heat", mapOf("seat" to seat, "level" to level), state.account))
    } }
    temperatureTarget.value?.let { temperatureOffer -> TemperaturePicker(temperatureOffer, temperatureTarget) { temperature ->
        temperatureOffer.select(temperature, temperatureTarget.value, state.account)?.let(onAction)
    } }
    confirmation.value?.let { action ->
        IosAlertDialog(
            onDismissRequest = { confirmation.value = null },
            confirmButton = { TextButton({ confirmation.value = null; onAction(action) }, content = VehicleControlsScreenLambdas.confirmLabel) },
            dismissButton = { TextButton({ confirmation.value = null }, content = VehicleControlsScreenLambdas.cancelLabel) },
        )
    }
    if (unavailable.value) {
        IosAlertDialog(
            onDismissRequest = { unavailable.value = false },
            confirmButton = { TextButton({ unavailable.value = false }, content = VehicleControlsScreenLambdas.acknowledgeLabel) },
            title = VehicleControlsScreenLambdas.unavailableTitle,
        )
    }
}

@Composable
private fun SeatHeatPicker(offer: SeatHeatOffer, selection: MutableState<SeatHeatOffer?>, onConfirm: (String, Int) -> Unit) {
    // The seat choice starts at the first seat and the level at the last one. Both lists must be
    // non-empty, since first and last throw on an empty list.
    val seat = remember(offer) { mutableStateOf(offer.seats.first()) }
    val level = remember(offer) { mutableStateOf(offer.levels.last()) }
    IosAlertDialog(
        onDismissRequest = { selection.value = null },
        confirmButton = {
            TextButton({ selection.value = null; onConfirm(seat.value, level.value) }, content = VehicleControlsScreenLambdas.confirmLabel)
        },
        dismissButton = { TextButton({ selection.value = null }, content = VehicleControlsScreenLambdas.cancelLabel) },
        title = { MaodouText("座椅加热") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PickerChoices(offer.seats, seat.value, { SeatHeatSeatTitles.getValue(it) }) { seat.value = it }
                PickerChoices(offer.levels, level.value, { SeatHeatLevelTitles[it] }) { level.value = it }
            }
        },
    )
}

@Composable
private fun TemperaturePicker(offer: VehicleTemperatureOffer, target: MutableState<VehicleTemperatureOffer?>, onConfirm: (Int) -> Unit) {
    // The choice starts at the first value of the offer's temperatures.
    val temperature = remember(offer) { mutableStateOf(offer.temperatures.first) }
    IosAlertDialog(
        onDismissRequest = { target.value = null },
        confirmButton = {
            TextButton({ onConfirm(temperature.value); target.value = null }, content = VehicleControlsScreenLambdas.confirmLabel)
        },
        dismissButton = { TextButton({ target.value = null }, content = VehicleControlsScreenLambdas.cancelLabel) },
        title = { MaodouText(offer.mode.title) },
        text = { PickerChoices(offer.temperatures.toList(), temperature.value, { "$it°C" }) { temperature.value = it } },
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> PickerChoices(options: List<T>, selected: T, title: (T) -> String, onSelect: (T) -> Unit) {
    // The choice equal to selected is drawn in the link color, and the others in the primary text
    // color.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        options.forEach { option ->
            TextButton({ onSelect(option) }) {
                MaodouText(title(option), color = if (option == selected) MaodouColors.linkText else MaodouColors.primaryText)
            }
        }
    }
}
