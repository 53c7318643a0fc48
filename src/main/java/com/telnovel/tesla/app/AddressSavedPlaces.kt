/*
 * Provides the editor for a saved home or work address, plus two helpers: a check that rejects
 * near-zero coordinates and a flow that signals when saved places should be refreshed.
 * AddressSavedPlaceEditorScreen keeps the local map selection in an AddressSavedPlaceMapSelection
 * and reuses AddressSearchFeatureScreen for the search UI. It sends search, resolve and save
 * actions out through onAction. Coordinate resolution is matched by request id: each map pick
 * creates a UUID, and a LaunchedEffect folds the search state's result back in only when its
 * savedPlaceRequestId matches. While a save is in progress, back navigation, map picks and
 * forwarded actions are all ignored.
 */
package com.telnovel.tesla.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telnovel.tesla.R
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.LocationAvailability
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.withIndex

// Rejects invalid coordinates and the (0, 0) placeholder.
internal fun usableSavedPlaceCoordinate(coordinate: MapCoordinate): Boolean {
  // The coordinate passes only if it is valid and at least one axis is not within a tiny distance
  // of zero. For example, (0, 0) fails because both axes are near zero, while (0, 116.4) passes
  // because the longitude is not.
  return coordinate.isValid && (
    !(abs(coordinate.latitude) <
      2.220446049250313E-16) ||
      !(abs(coordinate.longitude) <
        2.220446049250313E-16)
    )
}

internal fun savedPlaceRefreshRequests(pages: Flow<Pair<AppDestination, AppRoute?>>): Flow<Unit> {
  // Each page becomes a key: settings and search routes keep the route, an editor route keeps only
  // its kind, and the DATA tab with no route keeps the destination. Anything else becomes null.
  // Trace for GeneralSettings, GeneralSettings, another page, GeneralSettings: the keys are K, K,
  // null, K, which distinctUntilChanged turns into K, null, K. The filter then emits at index 0
  // and at the last K, so coming back to settings triggers a refresh.
  return pages.map { (destination, route) ->
    if (route == AppRoute.GeneralSettings ||
      route == AppRoute.AddressSearch ||
      route is AppRoute.AddressSearchRequest
    ) {
      null to route
    } else if (route is AppRoute.AddressSavedPlaceEditor) {
      null to AppRoute.AddressSavedPlaceEditor(route.kind)
    } else if (route == null && destination == AppDestination.DATA) {
      destination to null
    } else {
      null
    }
  }.distinctUntilChanged().withIndex().filter { (index, value) -> index == 0 || value != null }
    .map { }
}

@Composable
internal fun AddressSavedPlaceEditorScreen(
  kind: AddressSavedPlaceKind,
  state: AddressSearchUiState,
  mapKey: String,
  phonePage: AddressSearchPage,
  onBack: () -> Unit,
  onAction: (AddressSearchAction) -> Unit,
  onLocationPermissionResult: (Boolean) -> Unit,
  initialDraft: AddressSavedPlaceDraft? = null,
  pageActive: Boolean = true,
) {
  val context = LocalContext.current
  // The store is rebuilt when the core base URL changes, so switching servers reads saved places
  // from the matching account store.
  val store = remember(
    context,
    ApiServerSelection.coreBaseUrl(context)
  ) { AddressSavedPlaceStore.accountStore(context) }
  val runtime = remember(store) { PhoneAccountRuntime.current(context) }
  val accountState by
  runtime.repository.state.collectAsStateWithLifecycle()
  val session =
    store.activeSession(accountState)
  val effectiveInitialDraft =
    initialDraft?.takeIf { it.session == session }
  var mapSelection by
    remember(kind, session, effectiveInitialDraft?.place) {
      mutableStateOf(
        AddressSavedPlaceMapSelection(effectiveInitialDraft?.place ?: store.read(kind))
      )
    }
  // Renewed whenever the store, kind, session or initial place changes, which also drops any pending map pick.
  val editingToken = remember(store, kind, session, effectiveInitialDraft?.place) { Any() }
  val pendingBaiduPoint = remember(editingToken) { mutableStateOf<Any?>(null) }
  // Holds the request id last seen in the search state, so the editor can cancel that pick if the
  // state later clears the id.
  val observedRequestId = remember(kind, session, effectiveInitialDraft?.place) { mutableStateOf<String?>(null) }
  val draft = mapSelection.draft
  val requestId = mapSelection.requestId
  val saveFailure = stringResource(R.string.address_save_failure)
  val searchFailure = stringResource(R.string.address_search_failure)
  val saving = effectiveInitialDraft?.saving == true
  val focusManager = LocalFocusManager.current
  val keyboardController = LocalSoftwareKeyboardController.current
  val haptics = LocalHapticFeedback.current
  val currentAction = rememberUpdatedState(onAction)
  val locationRepository = rememberAddressSearchLocationRepository()
  val featurePhone = rememberAddressSearchPhoneLocation(
    phonePage,
    pageActive,
    locationRepository,
    onAction
  )
  // Only the service-disabled case is passed on; every other location state gives null.
  val serviceAvailability = if (state.locationState == AddressLocationState.SERVICE_DISABLED) {
    LocationAvailability.SERVICE_DISABLED
  } else {
    null
  }
  val requestLocationPermission = rememberFeaturePhoneLocationRequest(
    pageActive,
    serviceAvailability,
    onLocationPermissionResult
  ) {
    currentAction.value(
      AddressSearchAction.RetryLocation
    )
  }
  // Clears the shared query when the editor opens and whenever the kind or session changes.
  LaunchedEffect(kind, session) {
    currentAction.value(
      AddressSearchAction.ClearQuery
    )
  }
  LaunchedEffect(
    state.savedPlaceRequestId,
    state.savedPlaceResolved,
    state.savedPlaceResolving
  ) {
    val completedRequest =
      state.savedPlaceRequestId
    // A result is applied only to the pick that is still current. Ids from older picks or other
    // screens do not match and are skipped.
    if (completedRequest != null && completedRequest == mapSelection.requestId) {
      observedRequestId.value = completedRequest
      if (!state.savedPlaceResolving) {
        mapSelection = mapSelection.resolve(completedRequest, state.savedPlaceResolved)
      }
    } else if (completedRequest == null) {
      // When the state drops its request id, the pick that had been observed is cancelled in
      // mapSelection.
      observedRequestId.value?.let { observed ->
        mapSelection = mapSelection.cancel(observed)
      }
      observedRequestId.value = null
    }
  }
  // This stays true from the moment of a pick until the state reports the same id with resolving
  // false. For example, just after resolveMapPoint sets "X", the state's id is still null, so it
  // is true.
  val editorResolving =
    requestId != null &&
      (
        state.savedPlaceRequestId != requestId ||
          state.savedPlaceResolving
        )

  fun cancel() {
    // Back is blocked while a save is running.
    if (saving) return
    pendingBaiduPoint.value = null
    currentAction.value(
      AddressSearchAction.CancelSavedPlaceCoordinate
    )
    focusManager.clearFocus()
    keyboardController?.hide()
    onBack()
  }

  fun prepareMapPoint() {
    haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
    focusManager.clearFocus()
    keyboardController?.hide()
    // beginPick must come before pick, which resolveMapPoint applies right after.
    mapSelection = mapSelection.beginPick()
    currentAction.value(
      AddressSearchAction.ClearQuery
    )
  }

  fun resolveMapPoint(point: MapCoordinate) {
    // A fresh id for each pick lets a late result from an earlier pick fail the id match in the
    // LaunchedEffect above.
    val newRequestId = UUID.randomUUID().toString()
    mapSelection = mapSelection.pick(point, newRequestId)
    currentAction.value(
      AddressSearchAction.ResolveSavedPlaceCoordinate(
        point,
        newRequestId
      )
    )
  }

  // Takes a usable place directly; otherwise searches for it by name and address.
  fun select(place: AddressPlace) {
    if (usableSavedPlaceCoordinate(place.coordinate) && place.name.isNotBlank()) {
      currentAction.value(
        AddressSearchAction.CancelSavedPlaceCoordinate
      )
      mapSelection = mapSelection.select(place)
      focusManager.clearFocus()
      keyboardController?.hide()
      return
    }
    // This builds the query from the name and the address if present, then submits it. For
    // example, name "Office" with a null address searches for "Office".
    currentAction.value(
      AddressSearchAction.QueryChanged(
        listOfNotNull(place.name, place.address).joinToString(" ")
      )
    )
    currentAction.value(
      AddressSearchAction.SubmitSearch
    )
  }

  BackHandler(onBack = { cancel() })
  // This is non-null only after the state has finished resolving this request and the result is
  // missing, has a near-zero coordinate or has a blank name.
  val terminalError = requestId
    ?.takeIf {
      state.savedPlaceRequestId == it && !state.savedPlaceResolving
    }
    ?.takeIf {
      state.savedPlaceResolved?.takeIf {
        usableSavedPlaceCoordinate(it.coordinate) &&
          it.name.isNotBlank()
      } == null
    }
    ?.let { searchFailure }
  // A draft takes priority and is shown as the only history entry, keyed by its id or, without
  // one, its name. With a pick pending and no draft, the lists are emptied and the phase is ERROR
  // or IDLE.
  val displayState =
    draft?.let {
      state.copy(
        query = it.name,
        phase = AddressContentPhase.CONTENT,
        inputTips = emptyList(),
        inputTipsLoading = false,
        history = listOf(AddressSearchHistoryEntry(it.id ?: it.name, it)),
        nearbyKind = null,
        nearbyPlaces = emptyList(),
        errorMessage = null
      )
    } ?: if (requestId != null) {
      state.copy(
        query = "",
        phase =
          if (terminalError != null) {
            AddressContentPhase.ERROR
          } else {
            AddressContentPhase.IDLE
          },
        inputTips = emptyList(),
        inputTipsLoading = false,
        results = emptyList(),
        history = emptyList(),
        nearbyKind = null,
        nearbyPlaces = emptyList(),
        errorMessage = terminalError
      )
    } else {
      state
    }
  val title =
    stringResource(
      if (kind == AddressSavedPlaceKind.HOME) {
        R.string.owner_home_address
      } else {
        R.string.owner_work_address
      }
    )
  val editing =
    AddressSavedPlaceEditing(
      title = title,
      draft = draft,
      selectionCoordinate = mapSelection.pin,
      resolving = editorResolving || saving,
      onDone = {
        mapSelection.draft?.takeIf {
          !editorResolving && !saving
        }?.let {
          currentAction.value(
            AddressSearchAction.SaveSavedPlace(
              AddressSavedPlaceSubmission(
                kind,
                it,
                saveFailure
              ),
              session
            ) {
              // This haptic runs as the callback passed with the save action.
              haptics.performHapticFeedback(
                HapticFeedbackType.ContextClick
              )
            }
          )
        }
      },
      onMapLongPress = { point ->
        if (!saving && usableSavedPlaceCoordinate(point)) {
          // Clearing the token stops any earlier point-selection callback from also resolving a
          // point.
          pendingBaiduPoint.value = null
          prepareMapPoint()
          resolveMapPoint(point)
        }
      },
      baiduPointSelectionOwner = editingToken,
      beginBaiduPointSelection = {
        if (pageActive && !saving) {
          // Compared by identity, this token lets only the callback from the latest selection act.
          // Any later action that clears or replaces pendingBaiduPoint turns older callbacks into
          // no-ops.
          val selectionToken =
            Any()
          pendingBaiduPoint.value =
            selectionToken
          prepareMapPoint()
          val onPoint: (MapCoordinate) -> Unit = { point ->
            if (pendingBaiduPoint.value ===
              selectionToken &&
              usableSavedPlaceCoordinate(point)
            ) {
              pendingBaiduPoint.value =
                null
              resolveMapPoint(point)
            }
          }
          onPoint
        } else {
          // Returning null tells the caller that no point selection was started.
          null
        }
      },
      cameraCoordinate = mapSelection.cameraCoordinate,
      hasSelectedMapPoint = mapSelection.hasSelectedMapPoint
    )
  AddressSearchFeatureScreen(
    state = displayState,
    mapKey = mapKey,
    onBack = ::cancel,
    onAction = { action ->
      if (!saving) {
        // Any user action ends a pending point selection.
        pendingBaiduPoint.value = null
        val place = when (action) {
          is AddressSearchAction.OpenPlace -> action.place
          is AddressSearchAction.UseHistory -> action.entry.place
          is AddressSearchAction.SelectInputTip -> action.suggestion.place
          else -> null
        }
        if (place != null) {
          select(place)
        } else {
          // Editing or clearing the query drops the pin and cancels any coordinate resolution in
          // flight.
          if (action is AddressSearchAction.QueryChanged ||
            action == AddressSearchAction.ClearQuery
          ) {
            mapSelection = mapSelection.clearPin()
            currentAction.value(
              AddressSearchAction.CancelSavedPlaceCoordinate
            )
          }
          when(action) {
            AddressSearchAction.RequestLocationPermission -> {
              requestLocationPermission()
            }
            // Favorites and nearby loading are swallowed in the editor and never reach onAction.
            AddressSearchAction.OpenFavorites -> Unit
            is AddressSearchAction.LoadNearby -> Unit
            else -> currentAction.value(action)
          }
        }
      }
    },
    savedPlaceEditing = editing,
    pageActive = pageActive,
    phone = featurePhone
  )
}

@Composable
internal fun AddressSavedPlaceEditorHeader(editing: AddressSavedPlaceEditing, onBack: () -> Unit) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    MaodouBackButton(
      contentDescription = stringResource(R.string.owner_settings_back),
      onClick = onBack
    )
    MaodouText(
      text = editing.title,
      modifier = Modifier.weight(1f),
      color = MaodouColors.primaryText,
      fontSize = 17.sp,
      fontWeight = FontWeight.SemiBold,
      textAlign = TextAlign.Center,
      maxLines = 2
    )
    // Done is enabled only when a draft exists and nothing is resolving or saving. Otherwise it is
    // drawn at 0.4 alpha and is not clickable.
    val canSave = editing.draft != null && !editing.resolving
    val doneLabel =
      stringResource(R.string.address_editor_done)
    // Check mark drawn as two strokes around the center.
    Canvas(
      modifier = Modifier
        .size(44.dp)
        .alpha(if (canSave) 1f else 0.4f)
        .maodouGlassCard(CircleShape)
        .semantics {
          contentDescription = doneLabel
        }.clickable(
          enabled = canSave,
          role = Role.Button,
          onClick = editing.onDone
        )
    ) {
      drawLine(
        color = MaodouColors.primaryText,
        start =
          center +
            Offset(-8.dp.toPx(), 0f),
        end =
          center +
            Offset(-2.dp.toPx(), 6.dp.toPx()),
        strokeWidth = 2.dp.toPx(),
        cap = StrokeCap.Round
      )
      // Offsets are in dp from the center, with y growing downward. The first stroke runs from
      // (-8, 0) to (-2, 6), and this longer one runs from (-2, 6) up to (9, -7).
      drawLine(
        color = MaodouColors.primaryText,
        start =
          center +
            Offset(-2.dp.toPx(), 6.dp.toPx()),
        end =
          center +
            Offset(9.dp.toPx(), -7.dp.toPx()),
        strokeWidth = 2.dp.toPx(),
        cap = StrokeCap.Round
      )
    }
  }
}
