/*
 * Shows a screen where the user picks the app's display language from a fixed list, and saves each
 * choice through a settings callback. LanguageSelectionScreen holds the selected tag and the
 * restart-notice flag as Compose state. It passes them, with callbacks, to the stateless
 * LanguageSelectionContent, which draws the background, a scrolling card of option rows and, when
 * flagged, a modal notice on top. A tap flows from LanguageOptionRow up through onSelect, which
 * updates local state, fires haptics and analytics, and sends a copied settings snapshot to the
 * caller. The screen's own text comes from languageSelectionCopy, chosen by the device locale
 * rather than by the saved selection.
 */
package com.telnovel.tesla.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.model.PageBackgroundPreference
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.util.Locale

/**
 * Options in display order; list order is row order. The entry with a null tag stands for
 * following the system, and its title here is never rendered, because LanguageSelectionContent
 * swaps in copy.followSystem for that row. Each non-null tag also has its own branch in
 * languageSelectionCopy. A row counts as selected only when its tag equals the current selected
 * tag exactly.
 */
val languageOptions: List<LanguageOption> = listOf(
    LanguageOption(tag = null, title = "\u8ddf\u968f\u7cfb\u7edf"),
    LanguageOption(tag = "zh-Hans", title = "\u7b80\u4f53\u4e2d\u6587"),
    LanguageOption(tag = "zh-Hant", title = "\u7e41\u9ad4\u4e2d\u6587"),
    LanguageOption(tag = "en", title = "English"),
    LanguageOption(tag = "ko", title = "\ud55c\uad6d\uc5b4"),
    LanguageOption(tag = "ja", title = "\u65e5\u672c\u8a9e"),
    LanguageOption(tag = "de", title = "Deutsch"),
    LanguageOption(tag = "tr", title = "T\u00fcrk\u00e7e"),
    LanguageOption(tag = "th", title = "\u0e44\u0e17\u0e22"),
    LanguageOption(tag = "fr-CA", title = "Fran\u00e7ais (Canada)"),
    LanguageOption(tag = "fr", title = "Fran\u00e7ais (France)"),
    LanguageOption(tag = "nb", title = "Norsk"),
    LanguageOption(tag = "en-AU", title = "English (Australia)"),
    LanguageOption(tag = "nl", title = "Nederlands"),
)

/**
 * Stateful entry point that owns the selection and notice state and turns each row tap into a
 * settings update for the caller, which may pass a new snapshot back in.
 */
@Composable
fun LanguageSelectionScreen(
    settings: LocalSettingsSnapshot,
    onUpdateSettings: (LocalSettingsSnapshot) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onAnalyticsEvent: (String, Map<String, String>) -> Unit = { _, _ -> },
) {
    val haptic = LocalHapticFeedback.current
    // Primary locale of the current configuration. The copy follows this, not
    // settings.languageTag, so after a pick the screen keeps its current wording until the
    // configuration's locale changes.
    val locale = LocalConfiguration.current.locales[0]
    // A null locale becomes an empty tag. languageSelectionCopy then uses its else branch, unless
    // normalizeLanguageTag maps the empty string to one of the listed tags.
    val localeTag = locale?.toLanguageTag().orEmpty()
    // Keyed on the tag, so the copy is rebuilt only when the locale changes, not on every
    // recomposition.
    val copy = remember(localeTag) { languageSelectionCopy(localeTag) }
    // Keyed on settings.languageTag. When the caller passes a snapshot with a different tag, local
    // selection resets to its normalized form; between such updates, taps write option.tag
    // directly.
    var selectedTag by remember(settings.languageTag) {
        mutableStateOf(normalizeLanguageTag(settings.languageTag))
    }
    // Not keyed, so the notice survives new settings snapshots arriving from the caller; only the
    // dismiss callback clears it.
    var restartNoticeVisible by remember { mutableStateOf(false) }

    // Every tap, even one on the row that is already selected, logs analytics, vibrates and sends
    // a settings update. previousTag is captured before the state write so the check below
    // compares against the old value.
    LanguageSelectionContent(
        selectedTag = selectedTag,
        restartNoticeVisible = restartNoticeVisible,
        onSelect = { option ->
            onAnalyticsEvent("language_tap", mapOf("button" to "select", "option" to iosLanguageOption(option.tag)))
            val previousTag = selectedTag
            selectedTag = option.tag
            haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
            onUpdateSettings(settings.copy(languageTag = option.tag))
            if (option.tag != previousTag) {
                // Shown only on an actual change. With "en" selected, tapping "ja" shows it and
                // tapping "en" again does not. Tapping back to the first tag afterwards also shows
                // it, since the comparison is with the tag just before that tap.
                restartNoticeVisible = true
            }
        },
        onDismissRestartNotice = { restartNoticeVisible = false },
        onBack = onBack,
        copy = copy,
        pageBackground = settings.pageBackground,
        modifier = modifier,
    )
}


/**
 * Stateless layout: all state arrives as parameters, which lets the previews render either state
 * directly.
 */
@Composable
internal fun LanguageSelectionContent(
    selectedTag: String?,
    restartNoticeVisible: Boolean,
    onSelect: (LanguageOption) -> Unit,
    onDismissRestartNotice: () -> Unit,
    onBack: () -> Unit,
    copy: LanguageSelectionCopy,
    pageBackground: PageBackgroundPreference,
    modifier: Modifier = Modifier,
) {
    // The two handlers are enabled by opposite conditions, so exactly one is active at a time:
    // back leaves the screen only while no notice is shown.
    androidx.activity.compose.BackHandler(enabled = !restartNoticeVisible, onBack = onBack)
    // Swallow back presses while the restart notice is shown.
    androidx.activity.compose.BackHandler(enabled = restartNoticeVisible) { }
    // The pane title gives accessibility services the page name. mergeDescendants = false keeps
    // each row a separate node.
    Box(
        modifier = modifier
            .fillMaxSize()
            .semantics(mergeDescendants = false) { paneTitle = copy.pageTitle },
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first inside the Box, so it sits beneath the scrolling content and the notice.
        SelectedPageBackground(preference = pageBackground, modifier = Modifier.fillMaxSize())
        // This one scroll state is shared by MaodouScrollEdgeLayout and the Column's
        // verticalScroll below.
        val languageScrollState = rememberScrollState()
        // headerInset is applied as padding after verticalScroll, so it is space inside the
        // scrolled content and moves with it. The card then starts 26dp lower, and
        // navigationBarsPadding keeps the end of the list clear of the system bar.
        MaodouScrollEdgeLayout(
            modifier = Modifier.fillMaxSize(),
            scrollState = languageScrollState,
            navigationBar = {
                LanguageSelectionNavigationBar(copy = copy, onBack = onBack)
            },
        ) { headerInset ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(languageScrollState)
                    .padding(top = headerInset)
                    .navigationBarsPadding()
                    .padding(top = 26.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Card with 16dp side margins. The glass effect is applied before the inner 8dp
                // padding, so that padding falls inside the card's shape.
                Column(
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .fillMaxWidth()
                        .maodouGlassCard(shape = RoundedCornerShape(16.dp))
                        .padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The null-tag row is also selected when selectedTag is null, since null ==
                    // null. This is how the follow-system choice shows its checkmark.
                    languageOptions.forEach { option ->
                        LanguageOptionRow(
                            title = if (option.tag == null) copy.followSystem else option.title,
                            selected = option.tag == selectedTag,
                            selectedLabel = copy.selected,
                            onClick = { onSelect(option) },
                        )
                    }
                }
            }
        }
        // Composed last in the Box, so the notice and its full-screen scrim draw over everything
        // and catch taps meant for the rows below.
        if (restartNoticeVisible) {
            LanguageRestartNotice(copy = copy, onDismiss = onDismissRestartNotice)
        }
    }
}

/**
 * Fixed 44dp bar. The title is centered across the full width and the back button is overlaid at
 * the start, so the title stays centered whatever the button's width.
 */
@Composable
private fun LanguageSelectionNavigationBar(
    copy: LanguageSelectionCopy,
    onBack: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        MaodouText(
            text = copy.pageTitle,
            modifier = Modifier.align(Alignment.Center),
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
        MaodouBackButton(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 16.dp),
            contentDescription = copy.back,
            onClick = onBack,
        )
    }
}

/**
 * One 58dp row that acts as a radio button for accessibility and shows a checkmark when selected.
 */
@Composable
private fun LanguageOptionRow(
    title: String,
    selected: Boolean,
    selectedLabel: String,
    onClick: () -> Unit,
) {
    // Passing an explicit source with indication = null removes the press ripple while keeping the
    // row clickable.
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
                // Merging descendants folds the MaodouText into this node. The explicit
                // contentDescription below then replaces the merged text for screen readers.
                role = Role.RadioButton
                this.selected = selected
                // When selected, the label is appended after a separator character, so the spoken
                // text carries the state as well as the selected flag.
                contentDescription = if (selected) "$title\uff0c$selectedLabel" else title
            }
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the width left over, pushing the checkmark to the end of
        // the row.
        MaodouText(
            text = title,
            modifier = Modifier.weight(1f),
            color = MaodouColors.primaryText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        if (selected) {
            LanguageSelectionCheckmark()
        }
    }
}

/**
 * Check mark drawn as two round-capped strokes on a canvas rather than from an icon resource.
 */
@Composable
private fun LanguageSelectionCheckmark() {
    Canvas(modifier = Modifier.size(18.dp)) {
        // 2dp is converted with the current density, so the stroke keeps the same visual width on
        // any screen.
        val strokeWidth = 2.dp.toPx()
        // Points are fractions of the canvas size. At 18dp the path runs from (1.8, 9) through
        // (7.2, 14.76) to (16.56, 2.16), in dp before conversion to pixels.
        val startX = size.width * 0.10f
        val startY = size.height * 0.50f
        val midX = size.width * 0.40f
        val midY = size.height * 0.82f
        val endX = size.width * 0.92f
        val endY = size.height * 0.12f
        drawLine(
            color = MaodouColors.primaryText,
            start = Offset(startX, startY),
            end = Offset(midX, midY),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
        // Starts at the first stroke's end point, so the two round caps overlap into one smooth
        // joint.
        drawLine(
            color = MaodouColors.primaryText,
            start = Offset(midX, midY),
            end = Offset(endX, endY),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
    }
}

/**
 * Modal notice that the language change applies later. Its only exit is the confirm button, since
 * back presses and scrim taps are both consumed.
 */
@Composable
private fun LanguageRestartNotice(
    copy: LanguageSelectionCopy,
    onDismiss: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            // Taps on the scrim are consumed without dismissing the notice.
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {},
            ),
        contentAlignment = Alignment.Center,
    ) {
        // 32dp side margins keep the card narrower than the screen, so the scrim stays visible
        // around it.
        Column(
            modifier = Modifier
                .padding(horizontal = 32.dp)
                .fillMaxWidth()
                .maodouGlassCard(shape = RoundedCornerShape(28.dp))
                .semantics(mergeDescendants = false) {
                    // The pane title and polite live region let accessibility services announce
                    // the notice when it appears, without cutting off current speech.
                    paneTitle = copy.updateTitle
                    liveRegion = LiveRegionMode.Polite
                }
                .padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // heading() marks the title as a heading, so screen-reader users can jump to it.
            MaodouText(
                text = copy.updateTitle,
                modifier = Modifier.semantics(mergeDescendants = false) { heading() },
                color = MaodouColors.primaryText,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
            )
            MaodouText(
                text = copy.updateMessage,
                modifier = Modifier.padding(top = 14.dp, bottom = 20.dp),
                color = MaodouColors.primaryText,
                fontSize = 17.sp,
                lineHeight = 24.sp,
            )
            // Text used as a button. clip comes before background so the white fill is rounded,
            // and 13dp vertical padding inside the 48dp height leaves 22dp for the text line.
            MaodouText(
                text = copy.confirm,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color.White)
                    .clickable(role = Role.Button, onClick = onDismiss)
                    .padding(vertical = 13.dp),
                color = Color.Black,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
}


/**
 * Picks the screen's strings by exact match on the normalized tag; any other result, including
 * languages not listed, falls to else. Several branches carry the same strings: fr matches fr-CA,
 * en matches en-AU, and else repeats the zh-Hans branch. Editing one branch of such a pair does
 * not change its twin.
 */
internal fun languageSelectionCopy(languageTag: String): LanguageSelectionCopy =
    when (normalizeLanguageTag(languageTag)) {
        "zh-Hant" -> LanguageSelectionCopy(
            pageTitle = "\u9078\u64c7\u8a9e\u8a00",
            back = "\u8fd4\u56de",
            followSystem = "\u8ddf\u96a8\u7cfb\u7d71",
            selected = "\u5df2\u9078\u64c7",
            updateTitle = "\u8a9e\u8a00\u5df2\u66f4\u65b0",
            updateMessage = "\u91cd\u65b0\u958b\u555f App \u5f8c\u751f\u6548",
            confirm = "\u77e5\u9053\u4e86",
        )
        "zh-Hans" -> LanguageSelectionCopy(
            pageTitle = "\u9009\u62e9\u8bed\u8a00",
            back = "\u8fd4\u56de",
            followSystem = "\u8ddf\u968f\u7cfb\u7edf",
            selected = "\u5df2\u9009\u62e9",
            updateTitle = "\u8bed\u8a00\u5df2\u66f4\u65b0",
            updateMessage = "\u91cd\u65b0\u6253\u5f00 App \u540e\u751f\u6548",
            confirm = "\u77e5\u9053\u4e86",
        )
        "fr" -> LanguageSelectionCopy(
            pageTitle = "S\u00e9lectionnez la langue",
            back = "Retour",
            followSystem = "Selon le syst\u00e8me",
            selected = "S\u00e9lectionn\u00e9",
            updateTitle = "Langue mise \u00e0 jour",
            updateMessage = "Le changement prendra effet apr\u00e8s la r\u00e9ouverture de l'application.",
            confirm = "D'accord",
        )
        "fr-CA" -> LanguageSelectionCopy(
            pageTitle = "S\u00e9lectionnez la langue",
            back = "Retour",
            followSystem = "Selon le syst\u00e8me",
            selected = "S\u00e9lectionn\u00e9",
            updateTitle = "Langue mise \u00e0 jour",
            updateMessage = "Le changement prendra effet apr\u00e8s la r\u00e9ouverture de l'application.",
            confirm = "D'accord",
        )
        "ja" -> LanguageSelectionCopy(
            pageTitle = "\u8a00\u8a9e\u3092\u9078\u629e",
            back = "\u623b\u308b",
            followSystem = "\u30b7\u30b9\u30c6\u30e0\u8a2d\u5b9a\u306b\u5f93\u3046",
            selected = "\u9078\u629e\u6e08\u307f",
            updateTitle = "\u8a00\u8a9e\u304c\u66f4\u65b0\u3055\u308c\u307e\u3057\u305f",
            updateMessage = "\u5909\u66f4\u306f\u30a2\u30d7\u30ea\u3092\u518d\u5ea6\u958b\u304f\u3068\u6709\u52b9\u306b\u306a\u308a\u307e\u3059\u3002",
            confirm = "OK",
        )
        "de" -> LanguageSelectionCopy(
            pageTitle = "Sprache ausw\u00e4hlen",
            back = "Zur\u00fcck",
            followSystem = "Systemeinstellung",
            selected = "Ausgew\u00e4hlt",
            updateTitle = "Sprache aktualisiert",
            updateMessage = "Die \u00c4nderung wird wirksam, sobald Sie die App erneut \u00f6ffnen.",
            confirm = "Okay",
        )
        "ko" -> LanguageSelectionCopy(
            pageTitle = "\uc5b8\uc5b4 \uc120\ud0dd",
            back = "\ub4a4\ub85c",
            followSystem = "\uc2dc\uc2a4\ud15c \uc124\uc815 \ub530\ub974\uae30",
            selected = "\uc120\ud0dd\ub428",
            updateTitle = "\uc5b8\uc5b4 \uc5c5\ub370\uc774\ud2b8\ub428",
            updateMessage = "\ubcc0\uacbd\uc0ac\ud56d\uc740 \uc571\uc744 \ub2e4\uc2dc \uc5f4\uba74 \uc801\uc6a9\ub429\ub2c8\ub2e4.",
            confirm = "\ud655\uc778",
        )
        "tr" -> LanguageSelectionCopy(
            pageTitle = "Dil Se\u00e7in",
            back = "Geri",
            followSystem = "Sistemi Takip Et",
            selected = "Se\u00e7ildi",
            updateTitle = "Dil G\u00fcncellendi",
            updateMessage = "De\u011fi\u015fiklik, uygulamay\u0131 yeniden a\u00e7t\u0131ktan sonra ge\u00e7erli olacakt\u0131r.",
            confirm = "Tamam",
        )
        "th" -> LanguageSelectionCopy(
            pageTitle = "\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e20\u0e32\u0e29\u0e32",
            back = "\u0e01\u0e25\u0e31\u0e1a",
            followSystem = "\u0e43\u0e0a\u0e49\u0e01\u0e32\u0e23\u0e15\u0e31\u0e49\u0e07\u0e04\u0e48\u0e32\u0e23\u0e30\u0e1a\u0e1a",
            selected = "\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e41\u0e25\u0e49\u0e27",
            updateTitle = "\u0e2d\u0e31\u0e1b\u0e40\u0e14\u0e15\u0e20\u0e32\u0e29\u0e32\u0e41\u0e25\u0e49\u0e27",
            updateMessage = "\u0e01\u0e32\u0e23\u0e40\u0e1b\u0e25\u0e35\u0e48\u0e22\u0e19\u0e41\u0e1b\u0e25\u0e07\u0e08\u0e30\u0e21\u0e35\u0e1c\u0e25\u0e2b\u0e25\u0e31\u0e07\u0e08\u0e32\u0e01\u0e17\u0e35\u0e48\u0e04\u0e38\u0e13\u0e40\u0e1b\u0e34\u0e14\u0e41\u0e2d\u0e1b\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e31\u0e49\u0e07",
            confirm = "\u0e15\u0e01\u0e25\u0e07",
        )
        "nl" -> LanguageSelectionCopy(
            pageTitle = "Taal selecteren",
            back = "Terug",
            followSystem = "Systeem volgen",
            selected = "Geselecteerd",
            updateTitle = "Taal bijgewerkt",
            updateMessage = "De wijziging wordt van kracht nadat u de app opnieuw hebt geopend.",
            confirm = "Ok\u00e9",
        )
        "nb" -> LanguageSelectionCopy(
            pageTitle = "Velg spr\u00e5k",
            back = "Tilbake",
            followSystem = "F\u00f8lg systemet",
            selected = "Valgt",
            updateTitle = "Spr\u00e5k oppdatert",
            updateMessage = "Endringen trer i kraft etter at du \u00e5pner appen p\u00e5 nytt.",
            confirm = "OK",
        )
        "en-AU" -> LanguageSelectionCopy(
            pageTitle = "Select Language",
            back = "Back",
            followSystem = "Follow System",
            selected = "Selected",
            updateTitle = "Language Updated",
            updateMessage = "The change will take effect after you reopen the app.",
            confirm = "OK",
        )
        "en" -> LanguageSelectionCopy(
            pageTitle = "Select Language",
            back = "Back",
            followSystem = "Follow System",
            selected = "Selected",
            updateTitle = "Language Updated",
            updateMessage = "The change will take effect after you reopen the app.",
            confirm = "OK",
        )
        else -> LanguageSelectionCopy(
            pageTitle = "\u9009\u62e9\u8bed\u8a00",
            back = "\u8fd4\u56de",
            followSystem = "\u8ddf\u968f\u7cfb\u7edf",
            selected = "\u5df2\u9009\u62e9",
            updateTitle = "\u8bed\u8a00\u5df2\u66f4\u65b0",
            updateMessage = "\u91cd\u65b0\u6253\u5f00 App \u540e\u751f\u6548",
            confirm = "\u77e5\u9053\u4e86",
        )
    }

/**
 * Preview with selectedTag null, so the follow-system row carries the checkmark and no notice is
 * shown.
 */
@Preview(showBackground = true, name = "Language Selection Light")
@Composable
private fun LanguageSelectionIosParityPreview() {
    MaodouTheme {
        LanguageSelectionContent(
            selectedTag = null,
            restartNoticeVisible = false,
            onSelect = {},
            onDismissRestartNotice = {},
            onBack = {},
            copy = languageSelectionCopy("zh-Hans"),
            pageBackground = PageBackgroundPreference(),
        )
    }
}

/**
 * Preview of the notice over a list whose zh-Hans row is selected. Its callbacks do nothing, so
 * the notice cannot be dismissed here.
 */
@Preview(showBackground = true, name = "Language Selection Restart Notice")
@Composable
private fun LanguageSelectionRestartNoticePreview() {
    MaodouTheme {
        LanguageSelectionContent(
            selectedTag = "zh-Hans",
            restartNoticeVisible = true,
            onSelect = {},
            onDismissRestartNotice = {},
            onBack = {},
            copy = languageSelectionCopy("zh-Hans"),
            pageBackground = PageBackgroundPreference(),
        )
    }
}
