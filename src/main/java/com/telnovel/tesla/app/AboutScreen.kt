/*
 * Renders the About page and turns its taps into navigation, log-upload, debug and analytics
 * callbacks. AboutSettingsScreen resolves three things: the localized copy, the language-tagged
 * legal document URLs, and the package name, version and build number. It packs them into an
 * AboutUiState and hands AboutFeatureScreen a single action lambda. AboutFeatureScreen only draws
 * and sees link availability as booleans, never the URLs. Its link taps become AboutAction values
 * with haptic feedback, and the same onAction goes to the logo tap handler. The helpers at the
 * bottom map a language tag to a legal-page language or to a set of localized strings, and
 * validate or rebuild document URLs.
 */
package com.telnovel.tesla.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.WindowCompat
import com.telnovel.tesla.R
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.util.Locale
import kotlinx.coroutines.Job

private const val AboutTermsUrl = "https://docs.app.example/static/android/terms.html"
private const val AboutPrivacyUrl = "https://docs.app.example/static/android/privacy.html"
private const val AboutLicensesUrl = "https://docs.app.example/static/android/acknowledgements.html"
private const val AboutIcpUrl = "https://beian.miit.gov.cn/"

@Composable
internal fun AboutSettingsScreen(
    settings: LocalSettingsSnapshot,
    onBack: () -> Unit,
    onNavigate: (AppRoute) -> Unit,
    onUploadLogs: () -> Unit = {},
    onOpenDebug: (() -> Unit)? = null,
    onAnalyticsEvent: (String, Map<String, String>) -> Unit = { _, _ -> },
    legalUrls: AboutLegalUrls = AboutLegalUrls(),
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The first configured device locale drives the page copy; settings.languageTag, when set,
    // overrides it only for the legal page language below.
    val localeTag = LocalConfiguration.current.locales[0]?.toLanguageTag().orEmpty()
    val appLanguageTag = settings.languageTag ?: localeTag
    // Keyed on the tag so the mapping reruns only when the language changes; for example "zh-Hant"
    // maps to "zh-TW" and "de-DE" maps to "en".
    val legalLanguage = remember(appLanguageTag) { aboutLegalPageLanguage(appLanguageTag) }
    // The copy is keyed on the device locale alone, so changing settings.languageTag changes the
    // lang parameter of the documents but not the texts on this page.
    val copy = remember(localeTag) { aboutCopy(localeTag) }
    // Each URL is null when validation fails, which both disables the matching link through
    // linkAvailability and makes openAction skip navigation for that action.
    val termsUrl = remember(legalUrls.terms, legalLanguage) { aboutLegalUrl(legalUrls.terms, legalLanguage) }
    val privacyUrl = remember(legalUrls.privacy, legalLanguage) { aboutLegalUrl(legalUrls.privacy, legalLanguage) }
    val licensesUrl = remember(legalUrls.acknowledgements, legalLanguage) {
        aboutLegalUrl(legalUrls.acknowledgements, legalLanguage)
    }
    // This URL is only validated; unlike the three legal URLs it gets no lang parameter.
    val icpUrl = remember(legalUrls.icp) { strictAboutDocumentUrl(legalUrls.icp) }
    val applicationContext = context.applicationContext
    // Package lookups run once per application context instead of on every recomposition; a null
    // or blank versionName is shown as "-", and the build number is the long version code from
    // PackageInfoCompat.
    val packageMetadata = remember(applicationContext) {
        val applicationInfo = context.applicationInfo
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        AboutPackageMetadata(
            appName = applicationInfo.loadLabel(context.packageManager).toString(),
            version = packageInfo.versionName?.takeIf { it.isNotBlank() } ?: "-",
            buildNumber = PackageInfoCompat.getLongVersionCode(packageInfo),
        )
    }
    // Rebuilt on each recomposition; it carries only booleans for the links, so the rendering
    // screen cannot reach the URLs themselves.
    val state = AboutUiState(
        appName = packageMetadata.appName,
        version = packageMetadata.version,
        buildNumber = packageMetadata.buildNumber,
        linkAvailability = AboutLinkAvailability(
            terms = termsUrl != null,
            privacy = privacyUrl != null,
            acknowledgements = licensesUrl != null,
            icp = icpUrl != null,
        ),
        debugAvailable = onOpenDebug != null,
        pageBackground = settings.pageBackground,
    )
    // The keys list every value the lambda captures; dropping one would leave the lambda calling
    // an outdated URL or callback after that value changes.
    val openAction: (AboutAction) -> Unit = remember<(AboutAction) -> Unit>(
        onNavigate,
        copy,
        termsUrl,
        privacyUrl,
        licensesUrl,
        icpUrl,
        onUploadLogs,
        onOpenDebug,
        onAnalyticsEvent,
    ) {
        { action: AboutAction ->
            val aboutButton = when (action) {
                AboutAction.OpenTerms -> "terms"
                AboutAction.OpenPrivacy -> "privacy"
                AboutAction.OpenLicenses -> "licenses"
                AboutAction.OpenIcp -> "icp"
                AboutAction.UploadLogs,
                AboutAction.OpenDebug,
                -> null
            }
            // The event is sent before the URL null checks below, so a tap is recorded even when
            // no route follows.
            aboutButton?.let { button ->
                onAnalyticsEvent("about_tap", mapOf("button" to button))
            }

            // Each document action opens a web document route titled with the matching localized
            // string; a null URL makes the action do nothing.
            when (action) {
                AboutAction.OpenTerms -> termsUrl?.let {
                    onNavigate(AppRoute.WebDocument(copy.terms, it))
                }

                AboutAction.OpenPrivacy -> privacyUrl?.let {
                    onNavigate(AppRoute.WebDocument(copy.privacy, it))
                }

                AboutAction.OpenLicenses -> licensesUrl?.let {
                    onNavigate(AppRoute.WebDocument(copy.acknowledgements, it))
                }

                AboutAction.OpenIcp -> icpUrl?.let {
                    onNavigate(AppRoute.WebDocument(copy.icpTitle, it))
                }

                AboutAction.UploadLogs -> onUploadLogs()
                // A no-op when no debug callback was registered.
                AboutAction.OpenDebug -> onOpenDebug?.invoke()
            }

        }
    }

    AboutFeatureScreen(
        state = state,
        onBack = onBack,
        onAction = openAction,
        copy = copy,
        modifier = modifier,
    )
}

/**
 * Stateless rendering of the page from AboutUiState. The default copy comes from
 * aboutCopy("zh-Hans"), which lands in the simplified Chinese fallback because "zh-hans" matches
 * none of the earlier prefixes.
 */
@Composable
internal fun AboutFeatureScreen(
    state: AboutUiState,
    onBack: () -> Unit,
    onAction: (AboutAction) -> Unit,
    copy: AboutCopy = aboutCopy("zh-Hans"),
    modifier: Modifier = Modifier,
) {
    val view = LocalView.current
    // Null when the view's context chain holds no Activity; the effect below then registers an
    // empty dispose and leaves the system bars alone.
    val activity = view.context.findAboutActivity()
    DisposableEffect(view, activity) {
        val window = activity?.window
        if (window == null) {
            onDispose { }
        } else {
            val controller = WindowCompat.getInsetsController(window, view)
            // The navigation-bar flag is read before it is cleared so onDispose can put it back
            // when the page leaves composition or the view or activity key changes.
            val originalLightNavigationBars = controller.isAppearanceLightNavigationBars
            // Use light system bar icons while this page is shown.
            controller.isAppearanceLightStatusBars = false
            controller.isAppearanceLightNavigationBars = false
            onDispose {
                controller.isAppearanceLightNavigationBars = originalLightNavigationBars
            }
        }
    }

    val haptic = LocalHapticFeedback.current
    // Every link tap goes through this function, so the haptic feedback always fires before the
    // action is forwarded.
    fun performAction(action: AboutAction) {
        haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
        onAction(action)
    }
    Box(modifier.fillMaxSize()) {
        // Drawn first so the columns that follow are stacked above it inside the Box.
        SelectedPageBackground(
            preference = state.pageBackground,
            modifier = Modifier.fillMaxSize(),
            0f,
        )

        // The top bar has its own full-size column, so the logo and footer columns below are
        // positioned independently of it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Remembered so the top bar keeps the same lambda across recompositions until haptic
            // or onBack change.
            val onAboutBack = remember(haptic, onBack) {
                {
                    haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                    onBack()
                }
            }
            AboutTopBar(copy = copy, onBack = onAboutBack)
        }

        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 176.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val tapScope = rememberCoroutineScope()
            // Two logo taps upload logs; three or more open the debug settings when registered.
            val tapCount = remember { mutableIntStateOf(0) }
            val tapResolutionJob = remember { mutableStateOf<Job?>(null) }
            val brandTapHandler = remember(tapScope, state, haptic, onAction) {
                TapGestureHandler(tapScope, tapCount, tapResolutionJob, state, haptic, onAction)
            }
            AppBrandLogo(
                appName = state.appName,
                modifier = Modifier.pointerInput(onAction, brandTapHandler),
            )

            Spacer(Modifier.height(dimensionResource(R.dimen.app_brand_name_gap)))
            AppBrandName(
                appName = state.appName,
            )

            Spacer(Modifier.height(10.dp))
            // Shows versionName as resolved above, or "-" when it was missing.
            MaodouText(
                text = state.version,
                color = MaodouColors.secondaryText,
                fontSize = 17.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 21.sp,
                textAlign = TextAlign.Center,
                style = TextStyle(
                    fontFamily = MaodouFonts.text,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
        }

        // The footer sits 20dp above the larger of 34dp and the navigation bar inset; an inset of
        // 48dp gives 68dp of padding, and an inset of 0dp gives 54dp.
        val navigationBarBottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = maxOf(34.dp, navigationBarBottomInset) + 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Keyed on haptic and onAction because performAction captures both.
                val onTermsAction = remember(haptic, onAction) {
                    { performAction(AboutAction.OpenTerms) }
                }
                AboutLink(
                    title = copy.terms,
                    enabled = state.linkAvailability.terms,
                    onClick = onTermsAction,
                )
                AboutSeparator()
                val onPrivacyAction = remember(haptic, onAction) {
                    { performAction(AboutAction.OpenPrivacy) }
                }
                AboutLink(
                    title = copy.privacy,
                    enabled = state.linkAvailability.privacy,
                    onClick = onPrivacyAction,
                )
                AboutSeparator()
                val onAcknowledgementsAction = remember(haptic, onAction) {
                    { performAction(AboutAction.OpenLicenses) }
                }
                AboutLink(
                    title = copy.acknowledgements,
                    enabled = state.linkAvailability.acknowledgements,
                    onClick = onAcknowledgementsAction,
                )
            }

            Spacer(Modifier.height(2.dp))
            val onIcpAction = remember(onAction, haptic) {
                { performAction(AboutAction.OpenIcp) }
            }
            // The merged description joins title and text with a full-width comma, and the
            // disabled flag is added only when the link is unavailable, so accessibility services
            // read the row as one unavailable button.
            val icpSemantics = remember<SemanticsPropertyReceiver.() -> Unit>(copy, state) {
                {
                    contentDescription = "${copy.icpTitle}，${copy.icpText}"
                    if (!state.linkAvailability.icp) disabled()
                }
            }
            // Like AboutLink, the row fades to 45% opacity and stops taking clicks when its URL
            // failed validation.
            Row(
                modifier = Modifier
                    .alpha(if (state.linkAvailability.icp) 1f else 0.45f)
                    .clickable(
                        enabled = state.linkAvailability.icp,
                        role = Role.Button,
                        onClick = onIcpAction,
                    )
                    .semantics(mergeDescendants = true, properties = icpSemantics),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MaodouText(
                    text = copy.icpText,
                    color = MaodouColors.primaryText.copy(alpha = 0.35f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 17.sp,
                    style = TextStyle(
                        fontFamily = MaodouFonts.text,
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                )
                // Two strokes meet at the right edge's middle, from 15%/10% to 85%/50% and back to
                // 15%/90%; the result is a small chevron inside the 5dp by 9dp box.
                Canvas(
                    modifier = Modifier
                        .width(5.dp)
                        .height(9.dp),
                ) {
                    val iconColor = MaodouColors.primaryText.copy(alpha = 0.35f)
                    drawLine(
                        color = iconColor,
                        start = Offset(size.width * 0.15f, size.height * 0.10f),
                        end = Offset(size.width * 0.85f, size.height * 0.50f),
                        strokeWidth = 1.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                    drawLine(
                        color = iconColor,
                        start = Offset(size.width * 0.85f, size.height * 0.50f),
                        end = Offset(size.width * 0.15f, size.height * 0.90f),
                        strokeWidth = 1.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }
            }
        }
    }
}

@Composable
private fun AboutTopBar(
    copy: AboutCopy,
    onBack: () -> Unit,
) {
    // The 52dp back-button box on the left and the 52dp spacer on the right are equal, so the
    // weighted title stays centered. On a 360dp row the title gets 360 minus 32 of padding minus
    // 104, which is 224dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(52.dp).height(44.dp)) {
            MaodouBackButton(
                modifier = Modifier.align(Alignment.CenterStart),
                contentDescription = copy.back,
                onClick = onBack,
            )
        }
        MaodouText(
            text = copy.pageTitle,
            modifier = Modifier.weight(1f),
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.width(52.dp))
    }
}

@Composable
private fun AboutLink(
    title: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Alpha and clickable share one enabled flag, so a dimmed link never reacts to taps.
    val linkModifier = Modifier
        .alpha(if (enabled) 1f else 0.45f)
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
    // Remembered per enabled value so the semantics block is replaced only when availability
    // flips.
    val linkSemantics = remember<SemanticsPropertyReceiver.() -> Unit>(enabled) {
        {
            if (!enabled) disabled()
        }
    }
    MaodouText(
        text = title,
        modifier = linkModifier.semantics(properties = linkSemantics),
        color = MaodouColors.primaryText.copy(alpha = 0.35f),
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 18.sp,
        style = TextStyle(
            fontFamily = MaodouFonts.text,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    )
}

@Composable
private fun AboutSeparator() {
    // A faint vertical bar placed between adjacent footer links.
    MaodouText(
        text = "|",
        color = MaodouColors.primaryText.copy(alpha = 0.15f),
        fontSize = 12.sp,
        lineHeight = 17.sp,
    )
}

/**
 * Lowercases and swaps underscores before prefix checks. "zh_Hant_TW" becomes "zh-hant-tw" and
 * yields "zh-TW". "zh-SG" yields "zh-CN". Any non-Chinese tag, including "ja", yields "en".
 */
internal fun aboutLegalPageLanguage(languageTag: String): String {
    val normalizedTag = languageTag.lowercase(Locale.ROOT).replace('_', '-')
    return if (
        normalizedTag.startsWith("zh-hant") ||
        normalizedTag.startsWith("zh-tw") ||
        normalizedTag.startsWith("zh-hk") ||
        normalizedTag.startsWith("zh-mo")
    ) "zh-TW" else if (normalizedTag.startsWith("zh")) "zh-CN" else "en"
}

/**
 * Returns the trimmed string only when validateWebDocument, called with an empty set, gives a
 * non-null result; otherwise it returns null.
 */
internal fun strictAboutDocumentUrl(rawUrl: String): String? {
    val trimmed = rawUrl.trim()
    return trimmed.takeIf { validateWebDocument(it, emptySet()) != null }
}

/**
 * Takes the validated base URL and returns it with exactly one lang parameter, or returns null. A
 * query of lang=fr&v=2&v=3 with language "en" becomes v=2&v=3&lang=en.
 */
internal fun aboutLegalUrl(baseUrl: String, language: String): String? {
    val trimmed = strictAboutDocumentUrl(baseUrl) ?: return null
    val uri = Uri.parse(trimmed)
    // The query is cleared and every other parameter is copied back, so all existing lang values
    // are dropped; getQueryParameters keeps repeated values such as both v entries.
    val rebuilt = uri.buildUpon().clearQuery()
    uri.queryParameterNames
        .filterNot { parameterName -> parameterName == "lang" }
        .forEach { parameterName ->
            uri.getQueryParameters(parameterName).forEach { value ->
                rebuilt.appendQueryParameter(parameterName, value)
            }
        }
    // The lang parameter is appended last, after the copied parameters.
    rebuilt.appendQueryParameter("lang", language)
    // The rebuilt URL is validated again, so a result that fails the check disables the link just
    // as a bad base URL would.
    return rebuilt.build().toString().takeIf { validateWebDocument(it, emptySet()) != null }
}

/**
 * Prefixes are tested in order and the first match wins; traditional Chinese tags are caught
 * before anything else. Any tag that matches nothing gets the simplified Chinese strings. A tag
 * such as "es" therefore shows Chinese copy while aboutLegalPageLanguage sends "en" to the
 * documents.
 */
internal fun aboutCopy(languageTag: String): AboutCopy {
    val normalizedTag = languageTag.lowercase(Locale.ROOT).replace('_', '-')
    return when {
        normalizedTag.startsWith("zh-hant") ||
            normalizedTag.startsWith("zh-tw") ||
            normalizedTag.startsWith("zh-hk") ||
            normalizedTag.startsWith("zh-mo") -> AboutCopy(
            pageTitle = "關於",
            back = "返回",
            terms = "使用者協定",
            privacy = "隱私權政策",
            acknowledgements = "開源許可",
            icpTitle = "備案資訊",
            icpText = "粵ICP備2026162784號-2A",
        )

        normalizedTag.startsWith("ko") ->
            AboutCopy("앱 정보", "뒤로", "사용자 계약", "개인 정보 보호 정책", "오픈 소스 라이선스", "ICP 제출", "ICP 제출: 광동 ICP 번호 2026162784-2A")

        normalizedTag.startsWith("ja") ->
            AboutCopy("について", "戻る", "ユーザー同意書", "プライバシーポリシー", "オープンソースライセンス", "ICPファイリング", "ICP出願：広東省ICP番号2026162784-2A")

        normalizedTag.startsWith("fr") ->
            AboutCopy("À propos", "Retour", "Contrat d'utilisation", "Politique de confidentialité", "Licences Open Source", "Dépôt ICP", "Dépôt ICP : Guangdong ICP n° 2026162784-2A")

        normalizedTag.startsWith("de") ->
            AboutCopy("Über", "Zurück", "Benutzervereinbarung", "Datenschutzrichtlinie", "Open-Source-Lizenzen", "ICP-Einreichung", "ICP-Einreichung: Guangdong ICP-Nr. 2026162784-2A")

        // Both the "nb" and the "no" tag prefixes share the same strings.
        normalizedTag.startsWith("nb") || normalizedTag.startsWith("no") ->
            AboutCopy("Om", "Tilbake", "Brukeravtale", "Personvernerklæring", "Åpen kildekode-lisenser", "ICP-arkivering", "ICP-arkivering: Guangdong ICP-nr. 2026162784-2A")

        normalizedTag.startsWith("th") ->
            AboutCopy("เกี่ยวกับ", "กลับ", "ข้อตกลงผู้ใช้", "นโยบายความเป็นส่วนตัว", "ใบอนุญาตโอเพ่นซอร์ส", "การยื่นแบบ ICP", "การยื่น ICP: Guangdong ICP หมายเลข 2026162784-2A")

        normalizedTag.startsWith("tr") ->
            AboutCopy("Hakkında", "Geri", "Kullanıcı Sözleşmesi", "Gizlilik Politikası", "Açık Kaynak Lisansları", "ICP Dosyalama", "ICP Başvurusu: Guangdong ICP No. 2026162784-2A")

        normalizedTag.startsWith("nl") ->
            AboutCopy("Over", "Terug", "Gebruikersovereenkomst", "Privacybeleid", "Open Source-licenties", "ICP-aanvraag", "ICP-aanvraag: Guangdong ICP-nr. 2026162784-2A")

        normalizedTag.startsWith("en") ->
            AboutCopy("About", "Back", "User Agreement", "Privacy Policy", "Open Source Licenses", "ICP Filing", "ICP Filing: Guangdong ICP No. 2026162784-2A")

        else -> AboutCopy(
            pageTitle = "关于",
            back = "返回",
            terms = "用户协议",
            privacy = "隐私政策",
            acknowledgements = "开源许可",
            icpTitle = "备案信息",
            icpText = "粤ICP备2026162784号-2A",
        )
    }
}

/**
 * Unwraps baseContext links until it reaches an Activity; it returns null as soon as a context is
 * not a ContextWrapper.
 */
private fun Context.findAboutActivity(): Activity? {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

@Preview
@Composable
private fun AboutPreview() {
    MaodouTheme {
        // Uses a default settings snapshot and no-op callbacks. onOpenDebug is left null, so the
        // preview renders with debugAvailable set to false.
        AboutSettingsScreen(
            settings = LocalSettingsSnapshot(),
            onBack = {},
            onNavigate = {},
        )
    }
}
