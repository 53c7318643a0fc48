/*
 * Renders the saved-places screen: it picks a loading, error, empty or list view from
 * AddressFavoritesUiState and reports taps, retries and deletions upward as AddressFavoritesAction
 * values. The screen holds one saveable piece of its own state, the id of the delete it has
 * already sent. That id dims and locks its row until the favorite leaves the state or the screen
 * resumes. FavoritesList owns which single row is revealed, while each SwipeFavoriteRow owns its
 * drag offset. The pure helpers at the bottom decide what a released swipe means, decide whether a
 * removal may be sent, and map the raw phase onto a view.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.telnovel.tesla.model.AddressFavorite
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.time.Instant
import kotlin.math.abs

private val FavoriteMuted = MaodouColors.primaryText.copy(alpha = 0.50f)
private val FavoriteDivider = MaodouColors.primaryText.copy(alpha = 0.10f)
private val FavoriteCardRadius = 28.dp
private val FavoriteRowHeight = 58.dp
/**
 * Besides sizing the delete button, this width is the unit for every swipe threshold: 0.5x
 * reveals, 1.85x deletes and 2.25x is the furthest drag.
 */
private val FavoriteDeleteActionWidth = 84.dp

@Composable
internal fun AddressFavoritesFeatureScreen(
    state: AddressFavoritesUiState,
    onBack: () -> Unit,
    onAction: (AddressFavoritesAction) -> Unit,
) {
    // Uses rememberSaveable, so it survives recreation. It blocks a second RemoveFavorite for the
    // same row while the state has not yet marked it pending, and it is cleared only on resume or
    // once the favorite is gone.
    var deleteDispatchedId by rememberSaveable { mutableStateOf<String?>(null) }
    // An IDLE or CONTENT phase with no favorites becomes EMPTY here; LOADING and ERROR pass
    // through even when favorites exist.
    val screenPhase = resolveAddressFavoritesPhase(state.phase, state.favorites.isEmpty())
    // Runs on every resume, including the first, so the list reloads each time the screen comes
    // back. Dropping the dispatched id unlocks a row whose delete never completed.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        onAction(AddressFavoritesAction.Retry)
        deleteDispatchedId = null
    }
    // Restarts whenever the list or the dispatched id changes. The guard is released only when the
    // dispatched favorite no longer appears, so while it is still listed the row stays dimmed.
    LaunchedEffect(state.favorites, deleteDispatchedId) {
        if (deleteDispatchedId != null && state.favorites.none { it.localId == deleteDispatchedId }) {
            deleteDispatchedId = null
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            FavoritesNavigationBar(onBack = onBack)
            Box(Modifier.fillMaxSize()) {
                // IDLE never reaches this branch because resolveAddressFavoritesPhase folds it
                // into EMPTY or CONTENT, so the else branch is the list view.
                when (screenPhase) {
                    AddressContentPhase.LOADING -> FavoritesLoading()
                    AddressContentPhase.ERROR -> FavoritesError(
                        message = state.errorMessage ?: "收藏地点加载失败",
                        onRetry = { onAction(AddressFavoritesAction.Retry) },
                    )
                    // Draws nothing in the content box. The empty message is drawn later on the
                    // outer Box, so it is centred on the whole screen, not on the area below the
                    // bar.
                    AddressContentPhase.EMPTY -> Unit
                    else -> FavoritesList(
                        favorites = state.favorites,
                        pendingRemovalIds = state.pendingRemovalIds + listOfNotNull(deleteDispatchedId),
                        onOpen = { onAction(AddressFavoritesAction.OpenFavorite(it)) },
                        onDelete = { favorite ->
                            if (canRequestFavoriteRemoval(favorite.localId, state.pendingRemovalIds, deleteDispatchedId)) {
                                deleteDispatchedId = favorite.localId
                                onAction(AddressFavoritesAction.RemoveFavorite(favorite.localId))
                            }
                        },
                    )
                }
            }
        }
        if (screenPhase == AddressContentPhase.EMPTY) {
            FavoritesEmpty()
        }
    }
}

@Composable
private fun FavoritesNavigationBar(onBack: () -> Unit) {
    Box(Modifier.fillMaxWidth().height(44.dp)) {
        MaodouBackButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart).padding(start = 16.dp))
        MaodouText(
            "收藏夹",
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 22.sp,
            style = TextStyle(fontFamily = MaodouFonts.text, platformStyle = PlatformTextStyle(includeFontPadding = false)),
            modifier = Modifier.align(Alignment.Center),
        )
    }
}

@Composable
private fun FavoritesList(
    favorites: List<AddressFavorite>,
    pendingRemovalIds: Set<String>,
    onOpen: (AddressFavorite) -> Unit,
    onDelete: (AddressFavorite) -> Unit,
) {
    // Tracks the single row whose delete action is currently revealed.
    var revealedId by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp, bottom = 24.dp),
    ) {
        Column(Modifier.fillMaxWidth()) {
            // key(localId) keeps each row's remembered drag offset attached to its own favorite
            // when an earlier item is removed. first and last feed the corner rounding and the
            // divider.
            favorites.forEachIndexed { index, favorite ->
                key(favorite.localId) {
                    val first = index == 0
                    val last = index == favorites.lastIndex
                    SwipeFavoriteRow(
                        favorite = favorite,
                        first = first,
                        last = last,
                        removing = pendingRemovalIds.contains(favorite.localId),
                        revealed = revealedId == favorite.localId,
                        onReveal = { reveal ->
                            if (reveal) {
                                // Taking ownership flips revealed to false for any previously
                                // revealed row, and that row's LaunchedEffect then snaps it shut.
                                revealedId = favorite.localId
                            } else if (revealedId == favorite.localId) {
                                // Clears only if this row still owns the reveal, so a late close
                                // from an old row cannot hide a newer one.
                                revealedId = null
                            }
                        },
                        onOpen = onOpen,
                        onDelete = onDelete,
                    )
                }
            }
        }
    }
}

@Composable
private fun SwipeFavoriteRow(
    favorite: AddressFavorite,
    first: Boolean,
    last: Boolean,
    removing: Boolean,
    revealed: Boolean,
    onReveal: (Boolean) -> Unit,
    onOpen: (AddressFavorite) -> Unit,
    onDelete: (AddressFavorite) -> Unit,
) {
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    // Measured in pixels because drag deltas and the graphicsLayer translation are in pixels.
    val deleteActionWidthPx = with(density) { FavoriteDeleteActionWidth.toPx() }
    // Stays within [-2.25 * width, 0]; negative values slide the card left to expose the red
    // strip.
    var dragOffsetPx by remember { mutableFloatStateOf(0f) }
    // The pointerInput coroutine restarts only on its own keys, so these wrappers let it call the
    // latest callbacks without restarting the gesture.
    val currentOnDelete by rememberUpdatedState(onDelete)
    val currentOnReveal by rememberUpdatedState(onReveal)
    // Snaps the card back when another row takes the reveal or when removal starts. The row sets
    // itself revealed on drag start, so its own drag is not reset.
    LaunchedEffect(revealed, removing) {
        if (!revealed || removing) dragOffsetPx = 0f
    }
    // Example: an offset of -120px at density 3 gives a 40dp strip.
    val offsetDp = with(density) { (-dragOffsetPx).toDp() }
    Box(Modifier.fillMaxWidth().height(FavoriteRowHeight)) {
        // Delete action revealed behind the card's right edge while swiping.
        if (offsetDp > 0.dp) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(offsetDp)
                    .height(FavoriteRowHeight)
                    .clip(RoundedCornerShape(topEnd = if (first) FavoriteCardRadius else 0.dp, bottomEnd = if (last) FavoriteCardRadius else 0.dp))
                    .background(MaodouColors.danger),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The tappable button exists only once the strip is at least one full action width
                // and the row is not being removed.
                if (dragOffsetPx <= -deleteActionWidthPx && !removing) {
                    Box(
                        Modifier
                            .size(FavoriteDeleteActionWidth, FavoriteRowHeight)
                            .clickable(role = Role.Button) { currentOnDelete(favorite) },
                        contentAlignment = Alignment.Center,
                    ) { MaodouText("删除", color = MaodouColors.primaryText, fontSize = 14.sp, fontWeight = FontWeight.Medium) }
                }
            }
        }
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { translationX = dragOffsetPx }
                .maodouGlassCard(favoriteRowShape(first, last))
                .pointerInput(favorite, removing, deleteActionWidthPx) {
                    if (!removing) {
                        detectHorizontalDragGestures(
                            onDragStart = { currentOnReveal(true) },
                            onDragEnd = {
                                when (favoriteSwipeReleaseDecision(dragOffsetPx, deleteActionWidthPx)) {
                                    FavoriteSwipeRelease.CLOSE -> {
                                        dragOffsetPx = 0f
                                        currentOnReveal(false)
                                    }
                                    FavoriteSwipeRelease.REVEAL_DELETE -> dragOffsetPx = -deleteActionWidthPx
                                    // A long swipe resets the card and then fires the delete
                                    // directly; the parent's guard drops any repeats.
                                    FavoriteSwipeRelease.REQUEST_DELETE -> {
                                        dragOffsetPx = 0f
                                        currentOnReveal(false)
                                        currentOnDelete(favorite)
                                    }
                                }
                            },
                            onDragCancel = {
                                dragOffsetPx = settleFavoriteSwipeOffset(dragOffsetPx, deleteActionWidthPx)
                                currentOnReveal(dragOffsetPx < 0f)
                            },
                        ) { change, dragAmount ->
                            change.consume()
                            // The card cannot move right of its rest position. The 2.25x limit
                            // leaves room to pass the 1.85x delete threshold.
                            dragOffsetPx = (dragOffsetPx + dragAmount).coerceIn(-deleteActionWidthPx * 2.25f, 0f)
                        }
                    }
                },
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(FavoriteRowHeight)
                    .clickable(enabled = !removing, role = Role.Button) {
                        // A tap on a card shifted by more than half a pixel only closes it.
                        // Opening needs the card at rest.
                        if (abs(dragOffsetPx) > 0.5f) {
                            dragOffsetPx = 0f
                            currentOnReveal(false)
                        } else {
                            haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                            onOpen(favorite)
                        }
                    }
                    .semantics(mergeDescendants = false) {
                        // Screen readers get a delete action only while the row is not revealed
                        // and not being removed. Once revealed, the on-screen button serves
                        // instead.
                        if (!removing && !revealed) {
                            customActions = listOf(CustomAccessibilityAction("删除收藏") {
                                currentOnDelete(favorite)
                                true
                            })
                        }
                    }
                    .padding(start = 20.dp, end = 36.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MaodouText(
                    favorite.place.name,
                    Modifier.weight(1f),
                    color = MaodouColors.primaryText.copy(alpha = if (removing) 0.42f else 1f),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Every row except the last gets a divider, so the stacked rows read as one card.
            if (!last) {
                HorizontalDivider(
                    Modifier.align(Alignment.BottomCenter).padding(start = 20.dp, end = 16.dp),
                    thickness = 0.5.dp,
                    color = FavoriteDivider,
                )
            }
        }
    }
}

/**
 * Only the first row's top corners and the last row's bottom corners are rounded, so the rows join
 * into one card; a single row is rounded on all four.
 */
private fun favoriteRowShape(first: Boolean, last: Boolean) = RoundedCornerShape(
    topStart = if (first) FavoriteCardRadius else 0.dp,
    topEnd = if (first) FavoriteCardRadius else 0.dp,
    bottomEnd = if (last) FavoriteCardRadius else 0.dp,
    bottomStart = if (last) FavoriteCardRadius else 0.dp,
)

@Composable
private fun FavoritesLoading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(Modifier.size(24.dp), color = MaodouColors.primaryText, strokeWidth = 2.dp)
            MaodouText("正在加载收藏地点…", color = FavoriteMuted, fontSize = 14.sp)
        }
    }
}

@Composable
private fun FavoritesError(message: String, onRetry: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(horizontal = 28.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        MaodouText("加载失败", color = MaodouColors.primaryText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        MaodouText(message, color = MaodouColors.danger, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        FavoritesActionButton("重试", onRetry)
    }
}

@Composable
private fun FavoritesEmpty() {
    Box(Modifier.fillMaxSize().padding(horizontal = 28.dp), contentAlignment = Alignment.Center) {
        MaodouText(
            "暂无收藏位置",
            Modifier.graphicsLayer { translationY = -24.dp.toPx() },
            color = MaodouColors.secondaryText,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
            style = TextStyle(fontFamily = MaodouFonts.text, platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
    }
}

@Composable
private fun FavoritesActionButton(title: String, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(MaodouColors.primaryText, RoundedCornerShape(14.dp))
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { MaodouText(title, color = MaodouColors.memberCardText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
}

/**
 * A non-finite offset or width, or a width of zero or less, always closes. Otherwise the most
 * negative band wins: at most -1.85x requests a delete, at most -0.5x reveals, and anything else
 * closes.
 */
internal fun favoriteSwipeReleaseDecision(offsetPx: Float, deleteActionWidthPx: Float): FavoriteSwipeRelease {
    if (!offsetPx.isFinite() || !deleteActionWidthPx.isFinite() || deleteActionWidthPx <= 0f) {
        return FavoriteSwipeRelease.CLOSE
    }
    return when {
        offsetPx <= -deleteActionWidthPx * 1.85f -> FavoriteSwipeRelease.REQUEST_DELETE
        offsetPx <= -deleteActionWidthPx * 0.50f -> FavoriteSwipeRelease.REVEAL_DELETE
        else -> FavoriteSwipeRelease.CLOSE
    }
}

/**
 * Turns a release decision into a resting offset. REQUEST_DELETE maps to 0, so this path alone
 * never triggers removal.
 */
internal fun settleFavoriteSwipeOffset(offsetPx: Float, deleteActionWidthPx: Float): Float {
    return when (favoriteSwipeReleaseDecision(offsetPx, deleteActionWidthPx)) {
        FavoriteSwipeRelease.REVEAL_DELETE -> -deleteActionWidthPx
        FavoriteSwipeRelease.CLOSE, FavoriteSwipeRelease.REQUEST_DELETE -> 0f
    }
}

/**
 * All three must hold: the id is not blank, the state has not marked it pending, and this screen
 * has not already dispatched it.
 */
internal fun canRequestFavoriteRemoval(
    localId: String,
    pendingRemovalIds: Set<String>,
    deleteDispatchedId: String?,
): Boolean = localId.isNotBlank() && !pendingRemovalIds.contains(localId) && localId != deleteDispatchedId

/**
 * Only IDLE and CONTENT depend on list emptiness. Every other phase is returned unchanged, so a
 * reload shows the spinner even over a populated list.
 */
internal fun resolveAddressFavoritesPhase(
    phase: AddressContentPhase,
    favoritesEmpty: Boolean,
): AddressContentPhase = when (phase) {
    AddressContentPhase.IDLE, AddressContentPhase.CONTENT ->
        if (favoritesEmpty) AddressContentPhase.EMPTY else AddressContentPhase.CONTENT
    else -> phase
}

/**
 * Builds three sample favorites in the CONTENT phase and shows the screen inside the app theme
 * with callbacks that do nothing.
 */
@Composable
private fun AddressFavoritesIosParityPreview() {
    val home = MapCoordinate(31.2304, 121.4737, CoordinateSystem.GCJ02)
    // remember keeps the same list instance across recompositions, so the screen's LaunchedEffect
    // keyed on favorites does not restart.
    val favorites = remember {
        listOf(
            AddressFavorite("favorite-1", AddressPlace("poi-home", "上海天文馆", "上海市浦东新区临港大道 380 号", home, "科普场馆", 0.0), Instant.parse("2026-09-22T08:00:00Z")),
            AddressFavorite("favorite-2", AddressPlace("poi-office", "张江人工智能岛", "上海市浦东新区川和路 55 弄", home.copy(latitude = 31.2016), "产业园区", null), Instant.parse("2026-09-21T08:00:00Z")),
            AddressFavorite("favorite-3", AddressPlace("poi-charging", "特斯拉超级充电站（张江）", "上海市浦东新区祖冲之路", home.copy(longitude = 121.6001), "充电站", 5260.0), Instant.parse("2026-09-20T08:00:00Z")),
        )
    }
    MaodouTheme {
        AddressFavoritesFeatureScreen(AddressFavoritesUiState(AddressContentPhase.CONTENT, favorites), {}, {})
    }
}
