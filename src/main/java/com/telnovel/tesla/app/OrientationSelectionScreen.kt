/*
 * Shows a scrollable list of three screen-orientation choices and reports the tapped one back
 * through onUpdateSettings. The screen picks its labels from the first device locale. It keeps a
 * local copy of the current orientation so the tapped row is marked at once. On each tap it sends
 * the settings snapshot, with only its orientation replaced, to the caller and then gives haptic
 * feedback. A null orientation is treated as FOLLOW_DEVICE both when showing the selection and
 * when writing it back. The navigation bar and the card of rows are handed to
 * MaodouScrollEdgeLayout, which passes the content a top inset.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.model.OrientationPreference
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.util.Locale

/**
 * Sets the fixed on-screen order of the rows: follow device, landscape, portrait. Each entry pairs
 * a preference with a lambda that picks its label from the localized copy, so adding a language
 * needs no change here.
 */
internal val orientationSelectionOptions =
    listOf(
        OrientationSelectionOption(OrientationPreference.FOLLOW_DEVICE) { copy ->
            copy.followSystem
        },
        OrientationSelectionOption(OrientationPreference.LANDSCAPE) { copy ->
            copy.alwaysLandscape
        },
        OrientationSelectionOption(OrientationPreference.PORTRAIT) { copy ->
            copy.alwaysPortrait
        },
    )

/**
 * Data flows one way: settings come in and a changed snapshot goes out through onUpdateSettings.
 * Saving it and passing the new snapshot back is left to the caller.
 */
@Composable
fun OrientationSelectionScreen(
    settings: LocalSettingsSnapshot,
    onUpdateSettings: (LocalSettingsSnapshot) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptic = LocalHapticFeedback.current
    // Only the first locale in the configuration decides the labels. If there is none, the tag
    // becomes empty, matches no prefix, and the fallback copy is used.
    val languageTag =
        LocalConfiguration.current.locales[0]
            ?.toLanguageTag()
            .orEmpty()
    // Keyed on the tag, so the label set is rebuilt only when the locale changes and not on every
    // recomposition.
    val copy = remember(languageTag) { orientationSelectionCopy(languageTag) }
    // Keyed on settings.orientation, so a new value from the caller replaces the local state. A
    // tap still updates that state at once, without waiting for the caller to pass settings back.
    val currentOrientation =
        remember(settings.orientation) {
            // Normalizing means a null orientation in the settings still marks the follow-device
            // row as selected.
            mutableStateOf(normalizeOrientationPreference(settings.orientation))
        }
    // The same scroll state goes to MaodouScrollEdgeLayout and to the column's verticalScroll, so
    // both see one scroll position.
    val scrollState = rememberScrollState()

    MaodouScrollEdgeLayout(
        modifier =
            modifier
                .fillMaxSize()
                .background(Color.Transparent),
        scrollState = scrollState,
        navigationBar = {
            OrientationSelectionNavigationBar(
                copy = copy,
                onBack = onBack,
            )
        },
        content = { topInset ->
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(top = topInset)
                        .navigationBarsPadding()
                        .padding(top = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Modifier order matters here. Horizontal padding before the glass card insets the
                // card from the screen edges. Vertical padding after the card spaces the rows
                // inside it.
                Column(
                    modifier =
                        Modifier
                            .padding(horizontal = 16.dp)
                            .fillMaxWidth()
                            .maodouGlassCard(RoundedCornerShape(16.dp))
                            .padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    orientationSelectionOptions.forEach { option ->
                        val isSelected = option.preference == currentOrientation.value
                        // Every captured value is a remember key, so the lambda is rebuilt when
                        // settings or the callback change. Without the settings key, a tap would
                        // copy a stale snapshot and undo other settings changed since.
                        val onClick =
                            remember(currentOrientation, option, onUpdateSettings, settings, haptic) {
                                {
                                    // The local state is set first so the row shows as selected in
                                    // the same frame, before the caller reacts.
                                    currentOrientation.value = option.preference
                                    // Passing the snapshot through withOrientationPreference keeps
                                    // all other fields of the caller's settings unchanged.
                                    onUpdateSettings(settings.withOrientationPreference(option.preference))
                                    haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                                }
                            }

                        OrientationOptionRow(
                            option = option,
                            copy = copy,
                            isSelected = isSelected,
                            onClick = onClick,
                        )
                    }
                }
            }
        },
    )
}

@Composable
private fun OrientationSelectionNavigationBar(
    copy: OrientationSelectionCopy,
    onBack: () -> Unit,
) {
    // The title and the back button overlap in one 44dp Box. The title stays centered on the full
    // width, whatever the width of the button.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(44.dp),
    ) {
        MaodouText(
            text = copy.pageTitle,
            modifier = Modifier.align(Alignment.Center),
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )

        MaodouBackButton(
            modifier =
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 16.dp),
            contentDescription = copy.back,
            onClick = onBack,
        )
    }
}

@Composable
private fun OrientationOptionRow(
    option: OrientationSelectionOption,
    copy: OrientationSelectionCopy,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val title = option.title(copy)
    // A selected row announces its title and the selected label joined by a full-width comma. For
    // example, the English copy gives "Always Landscape，Selected".
    val contentDescription = if (isSelected) {
        "$title，${copy.selected}"
    } else {
        title
    }
    // Remembered so the clickable keeps one interaction source across recompositions. With
    // indication set to null, no ripple is drawn on press.
    val interactionSource = remember { MutableInteractionSource() }
    // Role.RadioButton is set both on clickable and in semantics. mergeDescendants makes the title
    // and the selected label read as one radio item, using the custom description.
    Row(
        modifier =
            Modifier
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
                    selected = isSelected
                    this.contentDescription = contentDescription
                }
                .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take the remaining width, which pushes the selected label to
        // the row's end.
        MaodouText(
            text = title,
            modifier = Modifier.weight(1f),
            color = MaodouColors.primaryText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        // The selected label is shown only on the chosen row, so its text matches what the content
        // description announces.
        if (isSelected) {
            MaodouText(
                text = copy.selected,
                color = MaodouColors.primaryText.copy(alpha = 0.72f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Maps a missing preference to FOLLOW_DEVICE. The screen and the settings writer use it so they
 * agree on what null means.
 */
fun normalizeOrientationPreference(preference: OrientationPreference?): OrientationPreference =
    preference ?: OrientationPreference.FOLLOW_DEVICE

/**
 * Relies on the snapshot's copy, so only orientation changes. A null argument is stored as
 * FOLLOW_DEVICE, not as null.
 */
fun LocalSettingsSnapshot.withOrientationPreference(
    preference: OrientationPreference?,
): LocalSettingsSnapshot =
    copy(orientation = normalizeOrientationPreference(preference))

// Picks labels by language-tag prefix; anything unmatched falls back to Simplified Chinese.
internal fun orientationSelectionCopy(languageTag: String): OrientationSelectionCopy {
    // Lowercasing and turning underscores into hyphens lets both tag styles match. For example,
    // "zh_TW" becomes "zh-tw" and "zh-Hant-HK" becomes "zh-hant-hk".
    val normalized = languageTag.lowercase(Locale.ROOT).replace('_', '-')
    return when {
        // Traditional Chinese is matched by script or by region. Other Chinese tags such as
        // "zh-CN" or "zh-Hans" reach no branch and get the Simplified fallback.
        normalized.startsWith("zh-hant") ||
            normalized.startsWith("zh-tw") ||
            normalized.startsWith("zh-hk") ->
            OrientationSelectionCopy(
                pageTitle = "橫豎螢幕",
                back = "返回",
                selected = "已選擇",
                followSystem = "跟隨系統",
                alwaysLandscape = "始終橫屏",
                alwaysPortrait = "始終豎屏",
            )

        // Each branch tests a language prefix only, so a region suffix does not change the result.
        // For example, "ko-kr" and "ko" give the same copy.
        normalized.startsWith("ko") ->
            OrientationSelectionCopy(
                pageTitle = "화면 방향",
                back = "뒤로",
                selected = "선택됨",
                followSystem = "시스템 설정 따르기",
                alwaysLandscape = "항상 가로 모드",
                alwaysPortrait = "항상 세로 모드",
            )

        normalized.startsWith("ja") ->
            OrientationSelectionCopy(
                pageTitle = "向き",
                back = "戻る",
                selected = "選択済み",
                followSystem = "システム設定に従う",
                alwaysLandscape = "常に風景",
                alwaysPortrait = "常にポートレート",
            )

        normalized.startsWith("de") ->
            OrientationSelectionCopy(
                pageTitle = "Orientierung",
                back = "Zurück",
                selected = "Ausgewählt",
                followSystem = "Systemeinstellung",
                alwaysLandscape = "Immer Landschaft",
                alwaysPortrait = "Immer Porträt",
            )

        normalized.startsWith("tr") ->
            OrientationSelectionCopy(
                pageTitle = "Oryantasyon",
                back = "Geri",
                selected = "Seçildi",
                followSystem = "Sistemi Takip Et",
                alwaysLandscape = "Daima Yatay",
                alwaysPortrait = "Daima Portre",
            )

        normalized.startsWith("th") ->
            OrientationSelectionCopy(
                pageTitle = "ปฐมนิเทศ",
                back = "กลับ",
                selected = "เลือกแล้ว",
                followSystem = "ใช้การตั้งค่าระบบ",
                alwaysLandscape = "ภูมิทัศน์เสมอ",
                alwaysPortrait = "ภาพเหมือนเสมอ",
            )

        normalized.startsWith("fr") ->
            OrientationSelectionCopy(
                pageTitle = "Orientation",
                back = "Retour",
                selected = "Sélectionné",
                followSystem = "Selon le système",
                alwaysLandscape = "Toujours paysage",
                alwaysPortrait = "Toujours en portrait",
            )

        // Norwegian is matched under both the "nb" and the "no" language codes, which share one
        // label set.
        normalized.startsWith("nb") || normalized.startsWith("no") ->
            OrientationSelectionCopy(
                pageTitle = "Orientering",
                back = "Tilbake",
                selected = "Valgt",
                followSystem = "Følg systemet",
                alwaysLandscape = "Alltid landskap",
                alwaysPortrait = "Alltid portrett",
            )

        normalized.startsWith("nl") ->
            OrientationSelectionCopy(
                pageTitle = "Oriëntatie",
                back = "Terug",
                selected = "Geselecteerd",
                followSystem = "Systeem volgen",
                alwaysLandscape = "Altijd landschap",
                alwaysPortrait = "Altijd portret",
            )

        // English is checked last among the named languages. Since no earlier prefix starts with
        // "en", the order does not affect which tags match here.
        normalized.startsWith("en") ->
            OrientationSelectionCopy(
                pageTitle = "Orientation",
                back = "Back",
                selected = "Selected",
                followSystem = "Follow System",
                alwaysLandscape = "Always Landscape",
                alwaysPortrait = "Always Portrait",
            )

        else ->
            OrientationSelectionCopy(
                pageTitle = "横竖屏",
                back = "返回",
                selected = "已选择",
                followSystem = "跟随系统",
                alwaysLandscape = "始终横屏",
                alwaysPortrait = "始终竖屏",
            )
    }
}

@Preview(name = "ORIENT-PARITY/Android", showBackground = true, backgroundColor = 0xFF000000)
@Composable
private fun OrientationSelectionIosParityPreview() {
    MaodouTheme {
        Unit
    }
}
