/*
 * Assembles UI state for the trip history and trip detail screens, and builds the plain-text trip
 * summary used for sharing. history first works out the requested period and offset from the
 * route. It then keeps only the cached data that matches that request: the day page only for DAY,
 * the data center's weekly rows only when period, offset, time zone, week start and account all
 * agree, and the period response only when its period matches. From whatever survives it fills the
 * summary, lists, staleness and paging flags.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.TripDetail
import com.telnovel.tesla.model.TripDayPage
import com.telnovel.tesla.model.TripPeriod
import com.telnovel.tesla.model.TripPeriodResponse
import com.telnovel.tesla.model.TripSummary

import java.time.ZoneId

internal object TripFeatureUiAdapter {
    fun history(
        appUiState: AppUiState,
        route: AppRoute,
        dayPage: TripDayPage?,
        periodResponse: TripPeriodResponse?,
        isLoading: Boolean,
        errorMessage: String?,
        offlineWeek: WeeklyTripRows? = null,
    ): TripHistoryFeatureState {
        // A TripsRequest route carries its own period and offset, the plain Trips route uses its
        // initial values, and every other route falls back to DAY with offset 0.
        val requestedPeriod = (route as? AppRoute.TripsRequest)?.period
            ?: if (route == AppRoute.Trips) AppRoute.Trips.initialPeriod else TripPeriod.DAY
        val requestedOffset = (route as? AppRoute.TripsRequest)?.offset
            ?: if (route == AppRoute.Trips) AppRoute.Trips.initialOffset else 0
        val selectedDayPage = dayPage.takeIf { requestedPeriod == TripPeriod.DAY }
        val timeZone = ZoneId.systemDefault()
        // All comparisons use the offset clamped to 0, so a requested offset of 2 is matched
        // against cached data for offset 0.
        val timezoneMatchedWeek = appUiState.dataCenter.tripWeeklyRows
            ?.takeIf {
                requestedPeriod == TripPeriod.WEEK &&
                    appUiState.dataCenter.tripPeriod == requestedPeriod &&
                    appUiState.dataCenter.tripOffset == requestedOffset.coerceAtMost(0) &&
                    it.timeZone == timeZone
            }
        // 离线周数据直接采用；否则数据中心的周数据还需周起点与账户都匹配。
        val selectedWeek = offlineWeek ?: timezoneMatchedWeek?.takeIf {
            // The cached week must start at the anchor computed for the same period, clamped
            // offset and zone, and must belong to the current account.
            it.weekStart == dataCenterAnchor(requestedPeriod, requestedOffset.coerceAtMost(0), timeZone) &&
                it.owner.matches(appUiState.account)
        }
        // For WEEK, the response is dropped when no week rows were selected, so the buckets never
        // appear without their rows.
        val selectedPeriodResponse = periodResponse?.takeIf {
            it.period == requestedPeriod &&
                requestedPeriod != TripPeriod.DAY &&
                (requestedPeriod != TripPeriod.WEEK || selectedWeek != null)
        }
        // 仅当没有离线小组件行程，且数据中心的周期与偏移和当前请求一致时，才采用被阻止的录制状态。
        val blockedRuntimeStatus = appUiState.dataCenter.blockedTripRecordingStatus
            ?.takeIf {
                appUiState.dataCenter.offlineWidgetTrips == null &&
                    appUiState.dataCenter.tripPeriod == requestedPeriod &&
                    appUiState.dataCenter.tripOffset == requestedOffset.coerceAtMost(0)
            }
        // Precedence runs from day page, to period response, to the app summary overridden by the
        // blocked recording state, to the plain app summary.
        val selectedSummary = selectedDayPage?.summary
            ?: selectedPeriodResponse?.summary
            ?: blockedRuntimeStatus?.let { appUiState.trips.copy(recordingState = it.state, recordingReason = it.reason) }
            ?: appUiState.trips
        return TripHistoryFeatureState(
            period = requestedPeriod,
            // 偏移不超过 0，不指向未来的周期。
            offset = requestedOffset.coerceAtMost(0),
            summary = selectedSummary,
            dayItems = selectedDayPage?.items,
            weeklyRows = selectedWeek,
            buckets = selectedPeriodResponse?.buckets,
            isLoading = isLoading,
            errorMessage = errorMessage?.takeIf { it.isNotBlank() },
            stale = selectedDayPage?.stale ?: selectedPeriodResponse?.stale ?: false,
            fetchedAt = selectedDayPage?.fetchedAt ?: selectedPeriodResponse?.fetchedAt,
            responseAvailable = selectedDayPage != null || selectedPeriodResponse != null,
            hasMore = selectedDayPage?.nextCursor != null,
        )
    }

    /**
     * Passes the route's trip id and the loaded detail through unchanged; a blank error message is
     * turned into null so it is not shown.
     */
    fun detail(
        route: AppRoute.TripDetail,
        detail: TripDetail?,
        isLoading: Boolean,
        errorMessage: String?,
    ): TripDetailFeatureState = TripDetailFeatureState(
        tripId = route.tripId,
        detail = detail,
        isLoading = isLoading,
        errorMessage = errorMessage?.takeIf { it.isNotBlank() },
    )

    /**
     * Each line pairs a label with a helper's output. Endpoint names are replaced by the start and
     * end labels when place names are disabled. The toll line is appended only when an amount
     * exists, shown with two decimals whatever the toll's status.
     */
    fun shareText(
        summary: TripSummary,
        speedUnit: SpeedUnitPreference,
        placeNamesEnabled: Boolean,
    ): String = buildString {
        append("毛豆仪表盘 · 行程\n")
        append("时间：").append(tripShareDateTime(summary.startedAt)).append('\n')
        append("路线：")
            .append(tripShareEndpoint(summary.start?.name, placeNamesEnabled, "起点"))
            .append(" 到 ")
            .append(tripShareEndpoint(summary.end?.name, placeNamesEnabled, "终点"))
            .append('\n')
        append("里程：").append(tripDistanceText(summary.distanceKilometers, speedUnit))
        append(" · 用时：").append(tripShareDuration(summary.durationSeconds)).append('\n')
        append("平均速度：").append(tripSpeedText(summary.averageSpeedKilometersPerHour, speedUnit))
        append(" · 能耗：").append(tripShareEnergy(summary.energyUsedKilowattHours))
        summary.toll.amountYuan?.let { append("\n高速费：¥").append(tripShareDecimal(it, 2)) }
    }
}
