/*
 * Renders a settings page where the user picks a speed unit, either km/h or mph, and reports the
 * pick back as an updated settings snapshot. UnitSelectionScreen reads the device locale to choose
 * localized text and keeps a local copy of the current unit. It passes taps down to the stateless
 * UnitSelectionContent. On each tap, unitSelectionEffect works out the new snapshot, the analytics
 * payload and whether to export today's summary. The screen then dispatches these through its
 * callbacks before updating its own preference. The content draws a navigation bar and one
 * radio-style row per entry of unitSelectionOptions, with a drawn checkmark on the selected row.
 */
package com.telnovel.tesla.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouTheme

import java.util.Locale

/**
 * Owns the screen state and side effects, while UnitSelectionContent only draws. The analytics and
 * export callbacks default to no-ops, so callers may omit them.
 */
@Composable
fun UnitSelectionScreen(
    settings: LocalSettingsSnapshot,
    onUpdateSettings: (LocalSettingsSnapshot) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onAnalyticsEvent: (String, Map<String, String>) -> Unit = { _, _ -> },
    onExportTodaySummary: () -> Unit = {},
) {
    val haptics = LocalHapticFeedback.current
    // Uses only the first configured locale. With no locale the tag is empty, and
    // unitSelectionCopy then falls through to its Simplified Chinese default.
    val languageTag = LocalConfiguration.current.locales[0]?.toLanguageTag() ?: ""
    // Keyed on the tag, so the copy is rebuilt only when the locale changes, not on every
    // recomposition.
    val copy = remember(languageTag) { unitSelectionCopy(languageTag) }
    // Keyed on settings.speedUnit, so a new snapshot with a different unit resets the local state
    // to it. Between snapshots, a tap updates the checkmark at once without waiting for the caller
    // to send new settings back.
    var preference by remember(settings.speedUnit) { mutableStateOf(settings.speedUnit) }
    BackHandler(onBack = onBack)
    // The Unit key makes the page_view event fire once when the screen enters composition, not on
    // each recomposition.
    LaunchedEffect(Unit) { onAnalyticsEvent("page_view", mapOf("page" to "unit_selection")) }
    // The tap order is analytics, then the settings update, then the optional export, then
    // haptics, then local state. No equality check is made, so tapping the already selected row
    // still runs every step and logs another unit_tap.
    UnitSelectionContent(
        preference = preference,
        onSelect = { selected ->
            val result = unitSelectionEffect(settings, selected)
            onAnalyticsEvent(result.analyticsEvent, result.analyticsAttributes)
            onUpdateSettings(result.updatedSettings)
            if (result.exportTodaySummary) onExportTodaySummary()
            haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
            preference = selected
        },
        onBack = onBack,
        copy = copy,
        modifier = modifier,
    )
}

/**
 * Has no state of its own: the checked row comes entirely from preference, which is why the
 * preview can call it directly with fixed values.
 */
@Composable
internal fun UnitSelectionContent(
    preference: SpeedUnitPreference,
    onSelect: (SpeedUnitPreference) -> Unit,
    onBack: () -> Unit,
    copy: UnitSelectionCopy,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier
            .fillMaxSize()
            .semantics { paneTitle = copy.pageTitle },
    ) {
        // The same scroll state goes both to MaodouScrollEdgeLayout and to the column's
        // verticalScroll, so both see one scroll position.
        val scrollState = rememberScrollState()
        MaodouScrollEdgeLayout(
            modifier = Modifier.fillMaxSize(),
            scrollState = scrollState,
            navigationBar = {
                UnitSelectionNavigationBar(
                    copy = copy,
                    onBack = onBack,
                )
            },
            content = { headerInset ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(top = headerInset)
                        .navigationBarsPadding()
                        .padding(top = 26.dp),
                ) {
                    Column(
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .fillMaxWidth()
                            .maodouGlassCard(
                                shape = RoundedCornerShape(16.dp),
                            )
                            .padding(vertical = 8.dp),
                    ) {
                        // Rows appear in the order of unitSelectionOptions. A row is checked when
                        // its enum value equals preference, so at most one row is checked.
                        unitSelectionOptions.forEach { option ->
                            UnitSelectionRow(
                                option = option,
                                selected = preference == option.preference,
                                selectedLabel = copy.selected,
                                onClick = { onSelect(option.preference) },
                            )
                        }
                    }
                }
            },
        )
    }
}

@Composable
private fun UnitSelectionNavigationBar(
    copy: UnitSelectionCopy,
    onBack: () -> Unit,
) {
    // A fixed 44dp bar: the title is centered over the full width, and the back button is laid
    // over it at the start edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp),
    ) {
        MaodouText(
            text = copy.pageTitle,
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier
                .align(Alignment.Center)
                .semantics { heading() },
        )
        MaodouBackButton(
            contentDescription = copy.back,
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 16.dp),
        )
    }
}

@Composable
private fun UnitSelectionRow(
    option: UnitSelectionOption,
    selected: Boolean,
    selectedLabel: String,
    onClick: () -> Unit,
) {
    // Together with indication = null below, this turns off the visual press feedback while
    // keeping the click.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .semantics(mergeDescendants = true) {
                role = Role.RadioButton
                this.selected = selected
                // A selected row reads its title plus the localized label, joined by a full-width
                // comma, for example "mph，Selected" for English copy.
                contentDescription = if (selected) {
                    "${option.title}，$selectedLabel"
                } else {
                    option.title
                }
            }
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MaodouText(
            text = option.title,
            color = MaodouColors.primaryText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f),
        )
        if (selected) {
            UnitSelectionCheckmark()
        }
    }
}

// Checkmark drawn as two rounded strokes meeting at the lower vertex.
@Composable
private fun UnitSelectionCheckmark() {
    // The points are fractions of the 18dp box, so the strokes meet at (7.2dp, 14.76dp). The first
    // stroke starts at (1.8dp, 9dp) and the second ends at (16.56dp, 2.16dp).
    Canvas(Modifier.size(18.dp)) {
        val stroke = 2.dp.toPx()
        drawLine(
            color = MaodouColors.primaryText,
            start = Offset(size.width * 0.1f, size.height * 0.5f),
            end = Offset(size.width * 0.4f, size.height * 0.82f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = MaodouColors.primaryText,
            start = Offset(size.width * 0.4f, size.height * 0.82f),
            end = Offset(size.width * 0.92f, size.height * 0.12f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}

/**
 * The list order sets the row order on screen, and each option pairs an enum value with its
 * display title.
 */
internal val unitSelectionOptions = listOf(
    UnitSelectionOption(SpeedUnitPreference.KILOMETERS_PER_HOUR, "km/h"),
    UnitSelectionOption(SpeedUnitPreference.MILES_PER_HOUR, "mph"),
)

/**
 * The chosen unit stops following the system. The other fields of the snapshot carry over.
 */
internal fun LocalSettingsSnapshot.withSpeedUnit(
    preference: SpeedUnitPreference,
): LocalSettingsSnapshot = copy(speedUnit = preference, speedUnitFollowsSystem = false)

/**
 * A pure function, so it can be checked without composition. Every call sets exportTodaySummary to
 * true. Because the when is an expression over the enum with no else branch, any new
 * SpeedUnitPreference value needs its own analytics label here before the code compiles.
 */
internal fun unitSelectionEffect(
    settings: LocalSettingsSnapshot,
    preference: SpeedUnitPreference,
): UnitSelectionEffect {
    val updated = settings.withSpeedUnit(preference)
    return UnitSelectionEffect(
        updatedSettings = updated,
        analyticsEvent = "unit_tap",
        analyticsAttributes = mapOf(
            "button" to "select",
            "option" to when (preference) {
                SpeedUnitPreference.KILOMETERS_PER_HOUR -> "metric"
                SpeedUnitPreference.MILES_PER_HOUR -> "imperial"
            },
        ),
        exportTodaySummary = true,
    )
}

internal fun unitSelectionCopy(languageTag: String): UnitSelectionCopy {
    // Normalizing makes "zh_TW" and "zh-TW" both become "zh-tw", so one prefix check covers both
    // forms. Matching is by prefix only: "zh-Hant-HK" hits the Traditional Chinese branch, while
    // "zh-CN" or "zh-Hans" falls through to the else branch.
    val tag = languageTag.lowercase(Locale.ROOT).replace('_', '-')
    return when {
        tag.startsWith("zh-hant") || tag.startsWith("zh-tw") || tag.startsWith("zh-hk") -> {
            UnitSelectionCopy("速度單位", "返回", "已選擇")
        }
        tag.startsWith("ko") -> UnitSelectionCopy("속도 단위", "뒤로", "선택됨")
        tag.startsWith("ja") -> UnitSelectionCopy("速度単位", "戻る", "選択済み")
        tag.startsWith("de") -> UnitSelectionCopy("Geschwindigkeitseinheit", "Zurück", "Ausgewählt")
        tag.startsWith("tr") -> UnitSelectionCopy("Hız Birimi", "Geri", "Seçildi")
        tag.startsWith("th") -> UnitSelectionCopy("หน่วยความเร็ว", "กลับ", "เลือกแล้ว")
        tag.startsWith("fr") -> UnitSelectionCopy("Unité de vitesse", "Retour", "Sélectionné")
        // Both the "nb" and the "no" prefix map to the same Norwegian text.
        tag.startsWith("nb") || tag.startsWith("no") -> {
            UnitSelectionCopy("Hastighetsenhet", "Tilbake", "Valgt")
        }
        tag.startsWith("nl") -> UnitSelectionCopy("Snelheidseenheid", "Terug", "Geselecteerd")
        tag.startsWith("en") -> UnitSelectionCopy("Speed Unit", "Back", "Selected")
        // Simplified Chinese is the fallback for any other locale.
        else -> UnitSelectionCopy("速度单位", "返回", "已选择")
    }
}

/**
 * Previews the mph row as checked. The tag "zh-Hans" matches no prefix above, so this shows the
 * Simplified Chinese default copy.
 */
@Preview(name = "Unit Selection River", showBackground = true, backgroundColor = 0xFF07102F)
@Composable
private fun UnitSelectionPreview() {
    MaodouTheme {
        UnitSelectionContent(
            preference = SpeedUnitPreference.MILES_PER_HOUR,
            onSelect = {},
            onBack = {},
            copy = unitSelectionCopy("zh-Hans"),
        )
    }
}
