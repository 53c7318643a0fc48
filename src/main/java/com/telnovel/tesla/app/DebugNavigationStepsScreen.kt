/*
 * Renders a debug screen that lists every step of the currently matched driving route, taken from
 * a ThemeDataSnapshot and shown only when the account meets the signed-in checks. The main
 * composable works out a signed-in flag and passes it to DebugNavigationStepsLease, which keeps a
 * subscription for navigation steps and location open while the screen is resumed. It then derives
 * the dashboard, route and steps from the snapshot and shows a status header explaining why steps
 * may be missing. Each step is drawn by DebugNavigationStepCard, and steps whose source is
 * "osm_overpass" are outlined and labelled as server-inserted.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.data.ThemeDataSubscription
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.DrivingRouteStep
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import java.util.Locale

@Composable
internal fun DebugNavigationStepsScreen(
    snapshot: ThemeDataSnapshot,
    account: AccountSnapshot,
    speedUnit: SpeedUnitPreference,
    onBack: () -> Unit,
) {
    val vehicleId = account.selectedVin
    // All five checks must pass: CONNECTED status, no pending device authorization, a non-blank
    // selected VIN, and both the "vehicle_location" and "vehicle_device_data" scopes. If any one
    // fails, all route data is hidden and the first headline is shown.
    val signedIn = account.status == AccountStatus.CONNECTED &&
        !account.requiresDeviceAuthorization &&
        !vehicleId.isNullOrBlank() &&
        "vehicle_location" in account.grantedScopes &&
        "vehicle_device_data" in account.grantedScopes

    // The lease runs on every composition, but its effect restarts only when the lifecycle owner,
    // the account or signedIn changes.
    DebugNavigationStepsLease(account = account, signedIn = signedIn)

    // Only LIVE snapshots are used. Any other presentation source gives a null dashboard, so
    // non-live data never reaches this screen and the headline falls through to the no-route
    // message.
    val dashboard = if (signedIn && snapshot.presentationSource == PresentationSource.LIVE) {
        snapshot.navigationMap
    } else {
        null
    }
    // The route is read only while the dashboard state is exactly "active". "matching" or any
    // other state gives a null routeCandidate and an empty step list.
    val routeCandidate = dashboard
        ?.takeIf { it.state == "active" }
        ?.matchedRoute
    val steps = routeCandidate?.steps.orEmpty()
    // This count is shown once in the route summary. Each step card repeats the same source test
    // to decide its own highlighting.
    val serverInsertedCount = steps.count { it.source == "osm_overpass" }

    // The branches are checked in order and the first match wins. For example, a dashboard in
    // "matching" state that also carries a routePlanningError shows the matching message, not the
    // error. Because the null check comes before the later branches, dashboard can be read without
    // a safe call.
    val headline = when {
        !signedIn -> "请先连接 Tesla 账号、选择车辆，并授权车辆位置和数据权限。"
        dashboard == null -> "暂无车机导航路线。请在车机发起导航，收到路线后会自动更新。"
        dashboard.state == "matching" -> "正在匹配车机新路线，完成后自动显示步骤。"
        dashboard.routePlanningError != null -> "路线规划失败：${dashboard.routePlanningError}"
        routeCandidate == null -> "正在规划并校验百度 SDK 路线，收到结果后自动显示步骤。"
        steps.isEmpty() -> "路线已规划，SDK 未返回导航步骤。"
        else -> "已显示当前已规划路线的全部步骤，包含已走过的步骤和服务端补充分叉。"
    }

    // The safe-drawing insets on the top, both sides and the bottom apply to the whole column, so
    // the header and the list both stay clear of system bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaodouColors.primaryBackground)
            .windowInsetsPadding(
                WindowInsets.safeDrawing.only(
                    WindowInsetsSides.Top + WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom,
                ),
            ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MaodouBackButton(onClick = onBack)
            Spacer(Modifier.weight(1f))
            MaodouText(
                text = "导航 SDK Steps",
                color = MaodouColors.primaryText,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.weight(1f))
            // This fixed trailing spacer sits opposite the leading back button, so the two equal
            // weighted spacers place the title between them.
            Spacer(Modifier.size(44.dp))
        }

        // weight(1f) gives the list whatever height remains below the header row, and the list
        // scrolls independently of that row.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                // The selection container lets the headline and the debug values be selected and
                // copied.
                SelectionContainer {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                color = MaodouColors.primaryText.copy(alpha = 0.08f),
                                shape = RoundedCornerShape(12.dp),
                            )
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        MaodouText(
                            text = headline,
                            color = MaodouColors.primaryText,
                            fontSize = 14.sp,
                        )
                        // Session details appear whenever a dashboard exists, even before a route
                        // is matched. selectedVin is non-blank here, because a dashboard is
                        // non-null only when signedIn holds.
                        dashboard?.let {
                            MaodouText(
                                text = buildString {
                                    append("VIN ")
                                    append(account.selectedVin)
                                    append('\n')
                                    append("路线 v")
                                    append(it.routeVersion)
                                    append(" / r")
                                    append(it.revision)
                                    append('\n')
                                    append("会话 ")
                                    append(it.sessionId)
                                },
                                color = MaodouColors.secondaryText,
                                fontSize = 12.sp,
                            )
                        }
                        routeCandidate?.let { route ->
                            MaodouText(
                                text = buildString {
                                    append("百度 SDK ")
                                    // Metres are converted to kilometres with three decimals, so
                                    // 12345 m becomes "12.345 km". The duration on the next line
                                    // uses the default of zero decimals.
                                    append(debugRouteNumber(route.distanceMeters / 1000.0, "km", 3))
                                    append(" · 预计 ")
                                    append(debugRouteNumber(route.durationSeconds, "秒"))
                                    append('\n')
                                    append(steps.size)
                                    append(" steps")
                                    append("（服务端插入 ")
                                    append(serverInsertedCount)
                                    append("）")
                                    append(" · 起点：")
                                    // A null or unrecognised origin code becomes the pending label
                                    // through debugRouteOrigin.
                                    append(debugRouteOrigin(dashboard?.routeStepsOriginSource))
                                },
                                color = MaodouColors.secondaryText,
                                fontSize = 12.sp,
                            )
                            // The comparison with false treats a null routeSegmentIsFinal like a
                            // final segment, so the warning appears only for an explicit false. It
                            // is also reachable only once a route exists.
                            if (dashboard != null && dashboard.routeSegmentIsFinal == false) {
                                MaodouText(
                                    text = "当前为第 ${dashboard.routeSegmentIndex} 段，末尾是临时终点，后续路线尚未规划。",
                                    color = MaodouColors.orangeAccent,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                }
            }

            item {
                // This adds a small gap between the header and the first step, on top of the
                // list's 12dp spacing.
                Spacer(Modifier.height(4.dp))
            }

            // Step indexes act as LazyColumn keys, so they must be unique within a route. The keys
            // let each card keep its identity when the list updates.
            items(steps, key = { it.index }) { step ->
                DebugNavigationStepCard(
                    step = step,
                    speedUnit = speedUnit,
                )
            }
        }
    }
}

/**
 * Draws one step as a glass card: an optional maneuver icon on the left and five lines of text on
 * the right.
 */
@Composable
private fun DebugNavigationStepCard(
    step: DrivingRouteStep,
    speedUnit: SpeedUnitPreference,
) {
    val serverInserted = step.source == "osm_overpass"
    SelectionContainer {
        // The icon first tries the artwork's asset name, then falls back to a maneuver resource.
        // When both give null, no image is drawn and the text column starts at the card's padding
        // edge.
        Row(
            modifier = Modifier.fillMaxWidth().maodouGlassCard(
                RoundedCornerShape(12.dp),
            ).then(
                if (serverInserted) {
                    Modifier.border(
                        width = 1.dp,
                        color = MaodouColors.cyanAccent,
                        shape = RoundedCornerShape(12.dp),
                    )
                } else {
                    // For ordinary steps, the plain Modifier leaves the chain unchanged, so the
                    // padding follows the glass card directly.
                    Modifier
                },
            ).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            (navigationHudAssetResource(step.artwork?.assetName)
                ?: navigationManeuverFallbackResource(step.artwork))?.let { resource ->
                Image(
                    painter = painterResource(resource),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    colorFilter = ColorFilter.tint(MaodouColors.primaryText),
                )
            }

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Step numbers are shown 1-based, so index 0 is displayed as "Step 1".
                MaodouText(
                    text = "Step ${step.index + 1} · " +
                        if (serverInserted) "Overpass 分叉（服务端插入）" else "百度 SDK",
                    color = if (serverInserted) MaodouColors.cyanAccent else MaodouColors.secondaryText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
                // Only a finite, non-negative distance is formatted with the user's speed unit.
                // Null, NaN, infinite or negative distances show the pending placeholder. A null
                // or blank road name falls back to its own placeholder.
                MaodouText(
                    text = "${step.distanceMeters?.takeIf { it.isFinite() && it >= 0.0 }
                        ?.let { navigationManeuverDistanceText(it, speedUnit) }
                        ?: "距离待更新"} · ${step.road?.takeIf(String::isNotBlank) ?: "未提供道路名"}",
                    color = MaodouColors.primaryText,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The raw values go through debugRouteNumber, so invalid ones show the unknown
                // label. For example, 250.6 m rounds to "251 m".
                MaodouText(
                    text = "本段 ${debugRouteNumber(step.distanceMeters, "m")} · 预计 ${debugRouteNumber(step.durationSeconds, "秒")}",
                    color = MaodouColors.secondaryText,
                    fontSize = 12.sp,
                )
                MaodouText(
                    text = step.instruction?.takeIf(String::isNotBlank) ?: "未提供指令",
                    color = MaodouColors.primaryText,
                    fontSize = 14.sp,
                )
                // The OSM node line is added only when osmNodeId is non-null. orEmpty turns the
                // null result into no text.
                MaodouText(
                    text = "动作 ${step.maneuverType ?: "未知"} · 来源 ${step.source ?: "未知"}" +
                        step.osmNodeId?.let { "\nOSM 节点 $it" }.orEmpty(),
                    color = MaodouColors.secondaryText,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/**
 * Returns the unknown label for null, NaN, infinite or negative values. Otherwise it rounds to
 * fractionDigits places using Locale.ROOT, so the decimal separator is always a dot whatever the
 * device locale. For example, (1.5, "km", 3) gives "1.500 km", and 89.6 with the default zero
 * digits rounds to "90" followed by the suffix.
 */
private fun debugRouteNumber(value: Double?, suffix: String, fractionDigits: Int = 0): String =
    if (value == null || !value.isFinite() || value < 0.0) {
        "未知"
    } else {
        "%.${fractionDigits}f %s".format(Locale.ROOT, value, suffix)
    }

/**
 * The three known origin codes map to display labels. Null or any other value gives the pending
 * label.
 */
private fun debugRouteOrigin(source: String?): String = when (source) {
    "route_start" -> "路线记录起点"
    "last_gps" -> "上次手机定位"
    "current_gps" -> "当前手机定位"
    else -> "待确定"
}

// Keeps a navigation-steps/location data subscription open while the screen is resumed.
@Composable
private fun DebugNavigationStepsLease(
    account: AccountSnapshot,
    signedIn: Boolean,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, account, signedIn) {
        // When the user is not signed in, nothing subscribes, and an empty disposer is still
        // returned as DisposableEffect requires.
        if (!signedIn) return@DisposableEffect onDispose {}
        // The subscription lives in the effect's closure, and null means no lease is open. Because
        // of this, calling startLease twice opens only one subscription and calling stopLease
        // twice does nothing extra.
        var subscription: ThemeDataSubscription? = null

        fun startLease() {
            if (subscription == null) {
                // A single subscription to the shared coordinator asks for navigation steps and
                // location together. Closing it in stopLease releases both.
                subscription = DashboardThemeDataSubscriptions.coordinator.subscribe(
                    setOf(
                        ThemeDataRequirement.NAVIGATION_STEPS,
                        ThemeDataRequirement.LOCATION,
                    ),
                )
            }
        }

        fun stopLease() {
            subscription?.close()
            subscription = null
        }

        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> startLease()
                // Both pause and stop release the lease. A stop that follows a pause finds the
                // subscription already null and does nothing.
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> stopLease()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // A lifecycle registry replays events up to its current state to a newly added observer.
        // The null check in startLease keeps this explicit start from opening a second
        // subscription.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            startLease()
        }
        // This runs when the composable leaves composition or any effect key changes. The observer
        // is removed before the lease closes, so no later event can reopen it.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            stopLease()
        }
    }
}
