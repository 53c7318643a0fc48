/*
 * Turns a drive archive into today and current-week statistics for a zone. It returns null when
 * the archive is unavailable, blank or Tesla-branded, holds a negative or non-finite value, or its
 * sums overflow. Weeks run Monday to Monday, and drives are bucketed by start instant, so a drive
 * crossing midnight counts wholly toward the day it began.
 */
@file:JvmName("OtherVehicleDrivingStatisticsKt")

package com.telnovel.tesla.data

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

fun projectOtherVehicleDrivingStatistics(
    archive: OtherVehicleDriveArchive,
    now: Instant,
    zone: ZoneId,
): OtherVehicleDrivingStatistics? {
    if (!archive.available || archive.brand.isBlank() || archive.brand == "Tesla") return null
    // Any non-finite or negative drive value invalidates the whole archive.
    if (
        archive.drives.any { drive ->
            val values = doubleArrayOf(
                drive.distanceKilometers,
                drive.movingDurationSeconds,
                drive.topSpeedKilometersPerHour,
            )
            values.any { !it.isFinite() || it < 0.0 }
        }
    ) return null
    val localDate = now.atZone(zone).toLocalDate()
    // A Sunday maps to the Monday six days earlier, and a Monday maps to itself.
    val weekStart = localDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

    // Half-open interval: a drive starting exactly at the end instant belongs to the next range.
    fun inRange(drive: OtherVehicleDrive, start: Instant, end: Instant): Boolean =
        !drive.startDate.isBefore(start) && drive.startDate.isBefore(end)

    // Boundaries come from atStartOfDay in the zone, so a daylight-saving day may span 23 or 25
    // hours rather than 24.
    val todayStart = localDate.atStartOfDay(zone).toInstant()
    val tomorrowStart = localDate.plusDays(1).atStartOfDay(zone).toInstant()
    val currentWeekStart = weekStart.atStartOfDay(zone).toInstant()
    val nextWeekStart = weekStart.plusDays(7).atStartOfDay(zone).toInstant()
    val currentWeek = archive.drives.filter { inRange(it, currentWeekStart, nextWeekStart) }
    val byDay = currentWeek.groupBy { it.startDate.atZone(zone).toLocalDate() }
    // Always seven entries, with zero for days that have no drives.
    val weekDays = (0L..6L).map { offset ->
        val date = weekStart.plusDays(offset)
        OtherVehicleDrivingDay(date, byDay[date].orEmpty().sumOf { it.distanceKilometers })
    }

    fun summarize(drives: List<OtherVehicleDrive>): OtherVehicleDrivingSummary? {
        val distance = drives.sumOf { it.distanceKilometers }
        val duration = drives.sumOf { it.movingDurationSeconds }
        // Kilometers per second times 3600: 30 km over 1800 s gives 60 km/h.
        val average = if (duration > 0) distance / duration * 3600.0 else 0.0
        // Sums of finite values can still overflow to infinity, which rejects the whole result.
        if (!distance.isFinite() || !duration.isFinite() || !average.isFinite()) return null
        return OtherVehicleDrivingSummary(
            distanceKilometers = distance,
            movingDurationSeconds = duration,
            averageSpeedKilometersPerHour = average,
            driveCount = drives.size,
            maximumSpeedKilometersPerHour = drives.maxOfOrNull { it.topSpeedKilometersPerHour } ?: 0.0,
        )
    }

    val today = summarize(
        archive.drives.filter { inRange(it, todayStart, tomorrowStart) },
    ) ?: return null
    val week = summarize(currentWeek) ?: return null
    return OtherVehicleDrivingStatistics(
        brand = archive.brand,
        date = localDate,
        zoneId = zone.id,
        today = today,
        week = week,
        weekDays = weekDays,
    )
}
