/*
 * Renders a home-screen widget with a trip summary: a small layout with one distance, or a medium
 * layout with a weekly bar chart and a vehicle image. System updates, size changes, locale, time
 * and timezone broadcasts and the widget's own expiry alarm all lead into render. Render reads the
 * stored summary and local settings and builds strings from a context set to the chosen language.
 * It then pushes layouts to each widget id. Afterwards an alarm is set for the start of the day
 * after the summary's date, or cancelled when there is no summary. Time changes and expiry also
 * emit on a shared flow that in-process code can observe through calendarUpdates.
 */
package com.telnovel.tesla.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.LocaleList
import android.widget.RemoteViews

import com.telnovel.tesla.MainActivity
import com.telnovel.tesla.R
import com.telnovel.tesla.data.SharedPreferencesLocalSettingsRepository

import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class TodayTripWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        render(context, appWidgetManager, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // Only the resized widget is redrawn, so it can switch between small and medium layouts
        // based on its new minimum width.
        render(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onDisabled(context: Context) {
        // Passing null cancels any pending expiry alarm once the last widget instance is removed.
        scheduleExpiration(context, null)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate,
        // onAppWidgetOptionsChanged and onDisabled before the extra actions below are checked.
        super.onReceive(context, intent)
        when (intent.action) {
            Intent.ACTION_LOCALE_CHANGED -> updateAll(context)
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            ExpireAction -> {
                updateAll(context)
                // tryEmit never suspends: with no collectors the signal is discarded, and if a
                // collector is busy and the single buffer slot is taken, this signal is dropped.
                calendarChanges.tryEmit(Unit)
            }
        }
    }

    companion object {
        /**
         * The same action string builds the alarm intent and identifies the alarm when it arrives
         * in onReceive.
         */
        private const val ExpireAction = "com.telnovel.tesla.action.EXPIRE_TODAY_TRIP_WIDGET"
        /**
         * Threshold in dp on the widget's reported minimum width that decides between the medium
         * and small layouts.
         */
        private const val MediumWidthDp = 244
        /**
         * No replay, so collectors see only signals emitted after they subscribe.
         */
        private val calendarChanges = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        internal val calendarUpdates = calendarChanges.asSharedFlow()

        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, TodayTripWidget::class.java))
            render(context, manager, ids)
        }

        private fun render(context: Context, manager: AppWidgetManager, ids: IntArray) {
            // Returning here also leaves the expiry alarm untouched.
            if (ids.isEmpty()) return
            val date = TodayTripWidgetDate.current()
            val summary = TodayTripWidgetStore.readSummary(context, date)
            val settings = SharedPreferencesLocalSettingsRepository(context).settings.value
            // When the user picked a language, strings resolve from a context overridden to that
            // locale; otherwise the given context's own locale applies.
            val localized = settings.languageTag?.let { languageTag ->
                val configuration = Configuration(context.resources.configuration).apply {
                    setLocales(LocaleList(Locale.forLanguageTag(languageTag)))
                }
                context.createConfigurationContext(configuration)
            } ?: context
            val strings = WidgetStrings(localized, settings.speedUnit, summary)
            // The request code 831 keeps this activity PendingIntent separate from the expiry
            // broadcast, which uses 832.
            val open = PendingIntent.getActivity(
                context,
                831,
                Intent(Intent.ACTION_VIEW, Uri.parse("maodou://today/trips"), context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Each layout is built at most once and shared by all widgets of that size.
            var small: RemoteViews? = null
            var medium: RemoteViews? = null
            ids.forEach { id ->
                val minimumWidth = manager.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                // For example, a widget reporting 250 dp gets the medium layout, while one
                // reporting 180 dp gets the small one.
                if (minimumWidth >= MediumWidthDp) {
                    if (medium == null) medium = mediumWidget(context, strings, summary, date, open)
                    manager.updateAppWidget(id, medium)
                } else {
                    if (small == null) small = smallWidget(context, strings, summary, open)
                    manager.updateAppWidget(id, small)
                }
            }
            // The alarm follows the stored summary's date rather than the current date, and a
            // missing summary cancels it.
            scheduleExpiration(context, summary?.date)
        }

        private fun smallWidget(
            context: Context,
            strings: WidgetStrings,
            summary: TodayTripWidgetSummary?,
            open: PendingIntent
        ): RemoteViews = RemoteViews(context.packageName, R.layout.today_trip_widget_small).apply {
            setOnClickPendingIntent(R.id.today_trip_widget_root, open)
            setTextViewText(R.id.today_trip_widget_title, strings.text(R.string.today_trip_widget_distance_label))
            setTextViewText(R.id.today_trip_widget_distance, strings.distance(summary?.distanceKm))
            setTextViewText(R.id.today_trip_widget_unit, strings.unit.uppercase())
            setTextViewText(R.id.today_trip_widget_toll, strings.toll)
        }

        private fun mediumWidget(
            context: Context,
            strings: WidgetStrings,
            summary: TodayTripWidgetSummary?,
            date: TodayTripWidgetDate,
            open: PendingIntent
        ): RemoteViews = RemoteViews(context.packageName, R.layout.today_trip_widget_medium).apply {
            setOnClickPendingIntent(R.id.today_trip_widget_root, open)
            setTextViewText(R.id.today_trip_widget_periods, strings.periods)
            setTextViewText(R.id.today_trip_widget_toll, strings.toll)
            // weeklyKm is read by DayOfWeek ordinal, Monday at index 0, so it needs at least seven
            // entries. Without a summary, the chart and description show seven empty days.
            val weeklyKm = summary?.weeklyKm ?: List(7) { null }
            val dayLabels = DayOfWeek.values().map { it.getDisplayName(TextStyle.NARROW_STANDALONE, strings.locale) }
            val description = DayOfWeek.values().mapIndexed { index, day ->
                "${day.getDisplayName(TextStyle.FULL_STANDALONE, strings.locale)} ${strings.distanceWithUnit(weeklyKm[index])}"
            }
            setContentDescription(R.id.today_trip_widget_chart, description.joinToString(", "))
            setImageViewBitmap(
                R.id.today_trip_widget_chart,
                weekChart(weeklyKm, dayLabels, date.date.dayOfWeek.ordinal)
            )

            // Stored appearance is consulted only when a summary exists. A missing appearance,
            // frame or decodable file falls back to the bundled snapshot drawable.
            val frame = summary?.let { TodayTripWidgetStore.readAppearance(context) }
                ?.let { widgetAppearanceFrame(context, it) }
            val preview = frame?.let {
                // A sample size of 4 decodes at a quarter of each dimension, about a sixteenth of
                // the pixels, which keeps the bitmap small enough to send through RemoteViews.
                BitmapFactory.Options().apply { inSampleSize = 4 }
                    .let { options -> BitmapFactory.decodeFile(it.path, options) }
            }
            if (preview != null) {
                setImageViewBitmap(R.id.today_trip_widget_vehicle, preview)
            } else {
                setImageViewResource(R.id.today_trip_widget_vehicle, R.drawable.home_vehicle_android_snapshot)
            }
        }

        // Refreshes the widget at the start of the day after the shown date; without a date the alarm is cancelled.
        private fun scheduleExpiration(context: Context, date: TodayTripWidgetDate?) {
            // Without an AlarmManager, nothing is scheduled or cancelled.
            val alarm = context.getSystemService(AlarmManager::class.java) ?: return
            // The request code, intent and flags are the same on every call, so this PendingIntent
            // matches the earlier one, and set or cancel replaces it.
            val pending = PendingIntent.getBroadcast(
                context,
                832,
                Intent(context, TodayTripWidget::class.java).setAction(ExpireAction),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            if (date == null) {
                alarm.cancel(pending)
                return
            }
            // The trigger is midnight at the start of the following day in the summary's stored
            // zone, not the device's current zone.
            val tomorrow = date.date.plusDays(1).atStartOfDay(date.zone).toInstant().toEpochMilli()
            // An RTC alarm does not wake the device, and set may batch delivery, so the refresh
            // can arrive somewhat after midnight.
            alarm.set(AlarmManager.RTC, tomorrow, pending)
        }

        private fun weekChart(distances: List<Double?>, weekdayLabels: List<String>, today: Int): Bitmap {
            val width = 420
            val height = 106
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
            // Bars scale against the largest non-null distance. If all values are null or the
            // largest is not positive, 1.0 avoids dividing by zero and leaves no bars drawn.
            val maximum = distances.filterNotNull().maxOrNull()?.takeIf { it > 0 } ?: 1.0
            distances.forEachIndexed { index, distance ->
                val x = 30f + index * 60f
                // Days up to and including today get a brighter track, and later days a fainter
                // one.
                paint.color = Color.argb(if (index <= today) 36 else 16, 255, 255, 255)
                canvas.drawRoundRect(x - 16f, 5f, x + 16f, 78f, 16f, 16f, paint)
                // Later days never get a filled bar, even if a distance is stored for them.
                if (index <= today && distance != null && distance > 0) {
                    // The fill is proportional over a 66 px span, with at least 10 px so small
                    // values stay visible. For example, 20 against a maximum of 40 gives 33 px,
                    // drawn from y 45 to 78.
                    val filledHeight = maxOf(10f, (distance / maximum * 66.0).toFloat())
                    paint.color = 0xFFF3F3F3.toInt()
                    canvas.drawRoundRect(x - 16f, 78f - filledHeight, x + 16f, 78f, 16f, 16f, paint)
                }
                paint.color = if (index == today) 0xFFF3F3F3.toInt() else 0xFFB6B6B6.toInt()
                paint.textSize = 21f
                paint.typeface = if (index == today) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                // Labels sit on a baseline 4 px above the bottom edge, below the 78 px bar area.
                canvas.drawText(weekdayLabels[index], x, height - 4f, paint)
            }
            return bitmap
        }
    }
}
