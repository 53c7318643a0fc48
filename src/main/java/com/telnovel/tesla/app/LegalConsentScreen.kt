/*
 * Shows a blocking consent dialog at launch that must be accepted before the app continues, and
 * can open the terms or privacy document in place. LegalConsentLaunchGate holds the saveable flow
 * state, picks localized copy and the lang query value from the first system locale, resolves the
 * document addresses from app config, and switches between LegalConsentFeatureScreen and a web
 * document overlay. Accepting calls the caller's record callback, and declining or pressing back
 * twice exits through the caller's callback. The URL helpers replace any existing lang parameter
 * so each document opens in a matching language.
 */
package com.telnovel.tesla.app

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.network.AppConfigJsonCodec
import com.telnovel.tesla.network.JsonDecodeResult
import com.telnovel.tesla.ui.components.FrostedOverlayHost
import com.telnovel.tesla.ui.components.LocalFrostedBackdrop
import com.telnovel.tesla.ui.components.LocalPageWallpaperBackdrop
import com.telnovel.tesla.ui.components.maodouFrostedGlass
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

const val LegalConsentRecordKey: String = "legal_policy_consent_record"

private const val PrivacyUrl: String = "https://legal.example/static/android/privacy.html"

private const val TermsUrl: String = "https://legal.example/static/android/terms.html"

/**
 * Two-step decline: the first decline or back press returns SHOW_EXIT_CONFIRMATION, and once
 * secondAttempt is true the next one returns EXIT_APPLICATION.
 */
internal fun legalConsentDismissResult(secondAttempt: Boolean): LegalConsentDismissResult =
  if (secondAttempt) LegalConsentDismissResult.EXIT_APPLICATION else LegalConsentDismissResult.SHOW_EXIT_CONFIRMATION

/**
 * The gate stores nothing itself: onRecordAcceptance must save the acceptance and return true on
 * success, and onExitApplication must end the app. On success this composable only keeps busy set,
 * so leaving the gate is up to the caller.
 */
@Composable
internal fun LegalConsentLaunchGate(
  onRecordAcceptance: () -> Boolean,
  onExitApplication: () -> Unit,
  modifier: Modifier = Modifier,
  legalUrls: LegalConsentUrls = LegalConsentUrls(),
) {
  // 同意流程状态跨 Activity 重建保留。
  var secondAttempt by rememberSaveable { mutableStateOf(false) }
  // Holds a LegalDocumentKind name rather than the enum so the value fits rememberSaveable; null
  // means the consent dialog is showing.
  var pendingDocument by rememberSaveable { mutableStateOf<String?>(null) }
  // True only after the latest onRecordAcceptance call returned false, which shows the retry
  // message under the text.
  var saveError by rememberSaveable { mutableStateOf(false) }
  // Set before the save call and cleared only when it fails, so after a successful save the
  // buttons, links and back handling stay disabled.
  var busy by rememberSaveable { mutableStateOf(false) }
  val feedback = LocalHapticFeedback.current
  val context = LocalContext.current
  // 用 languageTag（而非 LocalConfiguration identity）作键：同语言 Configuration 重建不会重跑文案查表与 URL 语言参数计算。
  val configuration = LocalConfiguration.current
  // The first configured locale drives the copy; if there is none the tag is empty and falls
  // through to English.
  val languageTag = configuration.locales.get(0)?.toLanguageTag().orEmpty()
  val copy = remember(languageTag) { legalConsentCopy(languageTag) }
  val legalPageLanguage = remember(languageTag) { legalPageLanguageParameter(languageTag) }
  // 文档地址按 app-config 解析，传入地址作兜底。
  val application = context.applicationContext
  // The app config value is read only when application or legalUrls change, so a later config
  // update is not picked up until one of those keys changes.
  val effectiveUrls = remember(application, legalUrls) {
    resolveLegalConsentUrls(AndroidAppConfigRepository(application).config.value, legalUrls)
  }
  val documentKind = pendingDocument
  // An unknown saved name decodes to null instead of throwing, so the gate falls back to the
  // dialog.
  val document = documentKind?.let { runCatching { LegalDocumentKind.valueOf(it) }.getOrNull() }

  // Back is ignored during a save. With a document open it only closes the document and does not
  // count toward exit; otherwise it follows the same two-step rule as the decline button.
  BackHandler {
    if (busy) return@BackHandler
    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
    when {
      document != null -> pendingDocument = null
      legalConsentDismissResult(secondAttempt) == LegalConsentDismissResult.EXIT_APPLICATION -> onExitApplication()
      else -> secondAttempt = true
    }
  }

  // Only one overlay is composed at a time: the document page replaces the dialog rather than
  // stacking over it, and both branches pass an empty content slot.
  if (document != null) {
    val spec = run {
      val entry = legalDocumentRoute(document, effectiveUrls, copy, legalPageLanguage)
      WebDocumentRequestSpec(title = entry.title, url = entry.url)
    }
    FrostedOverlayHost(
      modifier = modifier,
      overlay = {
        // 文档页以当前毛玻璃背景作为页面壁纸背景。
        CompositionLocalProvider(
          LocalPageWallpaperBackdrop provides LocalFrostedBackdrop.current,
        ) {
          // onOpenExternal reports whether an ACTION_VIEW activity could be started; any exception
          // from startActivity, such as having no handler, yields false.
          WebDocumentRouteScreen(
            request = spec,
            onBack = {
              feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
              pendingDocument = null
            },
            onOpenExternal = { uri ->
              runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }.isSuccess
            },
          )
        }
      },
      content = {},
    )
  } else {
    // onAccept drops repeat taps while busy and mirrors the save result into saveError, so a
    // failed save re-enables the buttons and shows the error. onDecline goes through
    // legalConsentDismissResult, so the first tap only relabels the decline button and the second
    // exits.
    FrostedOverlayHost(
      modifier = modifier,
      overlay = {
        LegalConsentFeatureScreen(
          secondAttempt = secondAttempt,
          saveError = saveError,
          actionsEnabled = !busy,
          copy = copy,
          onOpenTerms = { pendingDocument = LegalDocumentKind.TERMS.name },
          onOpenPrivacy = { pendingDocument = LegalDocumentKind.PRIVACY.name },
          onAccept = {
            if (busy) return@LegalConsentFeatureScreen
            busy = true
            val saved = onRecordAcceptance()
            saveError = !saved
            if (!saved) busy = false
          },
          onDecline = {
            if (busy) return@LegalConsentFeatureScreen
            when (legalConsentDismissResult(secondAttempt)) {
              LegalConsentDismissResult.SHOW_EXIT_CONFIRMATION -> secondAttempt = true
              LegalConsentDismissResult.EXIT_APPLICATION -> onExitApplication()
            }
          },
        )
      },
      content = {},
    )
  }
}

/** 按 app-config 解析条款与隐私地址，fallback 为兜底。 */
internal fun resolveLegalConsentUrls(
  config: AppConfigSnapshot,
  fallback: LegalConsentUrls,
): LegalConsentUrls = LegalConsentUrls(
  terms = AndroidLegalPages.resolve(config, "terms", fallback.terms),
  privacy = AndroidLegalPages.resolve(config, "privacy", fallback.privacy),
)

/**
 * Stateless dialog body: all state and callbacks come from the caller, and actionsEnabled gates
 * both buttons and the inline links together. The default copy is the Simplified Chinese text.
 */
@Composable
internal fun LegalConsentFeatureScreen(
  secondAttempt: Boolean,
  saveError: Boolean,
  actionsEnabled: Boolean = true,
  copy: LegalConsentCopy = legalConsentCopy("zh-CN"),
  onOpenTerms: () -> Unit,
  onOpenPrivacy: () -> Unit,
  onAccept: () -> Unit,
  onDecline: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Box(modifier = modifier.fillMaxSize()) {
    // Dim scrim whose empty tap detector consumes taps, so nothing beneath the dialog reacts to
    // them.
    Box(
      modifier = Modifier
        .fillMaxSize()
        .background(Color.Black.copy(alpha = 0.45f))
        .pointerInput(Unit) { detectTapGestures { } },
    )
    // Keeps the card clear of system bars and cutouts before it is centred.
    Box(
      modifier = Modifier
        .fillMaxSize()
        .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
      // The frosted glass is applied before verticalScroll, so the glass and its rounded shape
      // stay fixed while the text scrolls inside; the padding after the scroll insets the scrolled
      // content.
      Column(
        modifier = Modifier
          .align(Alignment.Center)
          .fillMaxWidth()
          .padding(horizontal = 32.dp)
          .maodouFrostedGlass(scrimAlpha = 0.45f, shape = RoundedCornerShape(28.dp))
          .verticalScroll(rememberScrollState())
          .padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        MaodouText(
          text = copy.title,
          modifier = Modifier.semantics { heading() },
          color = Color.White,
          fontSize = 17.sp,
          lineHeight = 22.sp,
          fontWeight = FontWeight.SemiBold,
        )
        Spacer(modifier = Modifier.height(14.dp))
        LegalConsentMessage(
          copy = copy,
          linksEnabled = actionsEnabled,
          onOpenTerms = onOpenTerms,
          onOpenPrivacy = onOpenPrivacy,
        )
        // The error line appears only after a failed save and goes away after a successful one,
        // since saveError is reassigned on each accept.
        if (saveError) {
          Spacer(modifier = Modifier.height(8.dp))
          MaodouText(
            text = copy.saveError,
            color = MaodouColors.danger,
            fontSize = 12.sp,
            lineHeight = 17.sp,
          )
        }
        Spacer(modifier = Modifier.height(20.dp))
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(14.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // The same button slot switches to the exit label after the first decline, while
          // onDecline decides whether to exit.
          LegalConsentButton(
            title = if (secondAttempt) copy.exitApplication else copy.decline,
            primary = false,
            enabled = actionsEnabled,
            onClick = onDecline,
            modifier = Modifier.weight(1f),
          )
          LegalConsentButton(
            title = copy.accept,
            primary = true,
            enabled = actionsEnabled,
            onClick = onAccept,
            modifier = Modifier.weight(1f),
          )
        }
      }
    }
  }
}

@Composable
private fun LegalConsentMessage(
  copy: LegalConsentCopy,
  linksEnabled: Boolean,
  onOpenTerms: () -> Unit,
  onOpenPrivacy: () -> Unit,
) {
  // 链接点击触发 ContextClick 触感。
  val feedback = LocalHapticFeedback.current
  // Fills the template's two %@ placeholders in order, first with the terms name and then with the
  // privacy name, so each template must mention terms before privacy.
  val template = copy.messageFormat
  val text = template
    .replaceFirst("%@", copy.terms)
    .replaceFirst("%@", copy.privacy)
  val linkStyles = TextLinkStyles(
    SpanStyle(
      color = Color.White.copy(alpha = 0.55f),
      textDecoration = TextDecoration.Underline,
    ),
  )
  val annotated = buildAnnotatedString {
    append(text)
    // Spans are found by searching the filled text for the name; with the English copy the terms
    // span covers "User Agreement" inside "...agree to the User Agreement and Privacy Policy...".
    // If the name is not found the index is -1 and that name stays plain text.
    val termsStart = text.lastIndexOf(copy.terms)
    if (termsStart >= 0) {
      // The listener is remembered per feedback and callback, so the link keeps one listener
      // across recompositions.
      if (linksEnabled) {
        val open = remember(feedback, onOpenTerms) {
          LinkInteractionListener {
            feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
            onOpenTerms()
          }
        }
        addLink(LinkAnnotation.Clickable("TERMS", linkStyles, open), termsStart, termsStart + copy.terms.length)
      } else {
        // With links disabled the same underline style is drawn without a click handler, so the
        // text looks unchanged while busy.
        addStyle(linkStyles.style ?: SpanStyle(), termsStart, termsStart + copy.terms.length)
      }
    }
    // The same search runs for the privacy name, independent of whether the terms span was found.
    val privacyStart = text.lastIndexOf(copy.privacy)
    if (privacyStart >= 0) {
      if (linksEnabled) {
        val open = remember(feedback, onOpenPrivacy) {
          LinkInteractionListener {
            feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
            onOpenPrivacy()
          }
        }
        addLink(LinkAnnotation.Clickable("PRIVACY", linkStyles, open), privacyStart, privacyStart + copy.privacy.length)
      } else {
        addStyle(linkStyles.style ?: SpanStyle(), privacyStart, privacyStart + copy.privacy.length)
      }
    }
  }
  MaodouText(
    text = annotated,
    style = TextStyle(
      color = Color.White,
      fontSize = 17.sp,
      fontFamily = MaodouFonts.text,
      lineHeight = 24.sp,
    ),
  )
}

@Composable
private fun LegalConsentButton(
  title: String,
  primary: Boolean,
  enabled: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // 主按钮（同意）为白底，次按钮（拒绝/退出）为半透明白底。
  val feedback = LocalHapticFeedback.current
  // Clipping before background rounds the fill, and clicks are turned off through enabled rather
  // than by hiding the button, so it keeps its size.
  Box(
    modifier = modifier
      .height(48.dp)
      .clip(RoundedCornerShape(24.dp))
      .background(if (primary) Color.White else Color.White.copy(alpha = 0.10f))
      .clickable(
        enabled = enabled,
        role = Role.Button,
        onClick = {
          // 主次按钮同用 ContextClick 触感。
          feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
          onClick()
        },
      ),
    contentAlignment = Alignment.Center,
  ) {
    // The disabled state shows only as the label fading to 0.55 alpha; the background colour does
    // not change.
    MaodouText(
      text = title,
      modifier = Modifier.graphicsLayer(alpha = if (enabled) 1f else 0.55f),
      color = if (primary) Color.Black else Color.White,
      fontSize = 17.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }
}

/**
 * Maps the document kind to its localized title and base address, then appends the page language,
 * giving the route that becomes the web document request.
 */
private fun legalDocumentRoute(
  document: LegalDocumentKind,
  urls: LegalConsentUrls,
  copy: LegalConsentCopy,
  legalPageLanguage: String,
): AppRoute.WebDocument {
  val (title, baseUrl) = when (document) {
    LegalDocumentKind.TERMS -> copy.terms to urls.terms
    LegalDocumentKind.PRIVACY -> copy.privacy to urls.privacy
  }
  return AppRoute.WebDocument(
    title = title,
    url = legalDocumentUrl(baseUrl, legalPageLanguage),
  )
}

/**
 * Only Chinese gets a non-English page: a Traditional tag yields zh-TW, any other Chinese tag
 * zh-CN, and every other language, including ja or de, yields en. For example "zh-HK" normalizes
 * to zh-Hant and returns zh-TW.
 */
fun legalPageLanguageParameter(languageTag: String): String {
  val normalized = normalizedLegalLanguageCode(languageTag)
  return when (normalized) {
    "zh-Hant" -> "zh-TW"
    "zh-Hans" -> "zh-CN"
    else -> "en"
  }
}

/**
 * Replaces any existing lang parameter while keeping the rest of the query and the fragment. For
 * example "doc?a=1&LANG=fr#s" with "zh-CN" gives "doc?a=1&lang=zh-CN#s", and "doc" with "en" gives
 * "doc?lang=en". If decoding a key throws, as on a malformed percent escape, the base address is
 * returned unchanged.
 */
fun legalDocumentUrl(baseUrl: String, language: String): String = runCatching {
  // The fragment is split off first so a "?" inside it is not taken as the query start; it is
  // re-attached unchanged at the end.
  val fragment = baseUrl.indexOf('#').takeIf { it >= 0 }?.let { baseUrl.substring(it) }.orEmpty()
  val beforeFragment = baseUrl.indexOf('#').takeIf { it >= 0 }?.let { baseUrl.substring(0, it) } ?: baseUrl
  val queryStart = beforeFragment.indexOf('?')
  val path = if (queryStart >= 0) beforeFragment.substring(0, queryStart) else beforeFragment
  // Blank entries from "&&" or a trailing "&" are dropped, and keys are percent-decoded and
  // compared case-insensitively, so encoded or upper-case lang keys are removed too.
  val retainedQuery = if (queryStart >= 0) {
    beforeFragment.substring(queryStart + 1)
      .split('&')
      .filter(String::isNotBlank)
      .filterNot { entry ->
        URLDecoder.decode(entry.substringBefore('='), StandardCharsets.UTF_8.name())
          .equals("lang", ignoreCase = true)
      }
  } else {
    emptyList()
  }
  // The new lang entry is appended last, so the result has a query even when the base had none.
  path + "?" + (retainedQuery + "lang=$language").joinToString("&") + fragment
}.getOrDefault(baseUrl)

/**
 * Reduces any locale tag to one of the thirteen codes legalConsentCopy handles, by prefix after
 * lower-casing and turning underscores into hyphens; an empty or unknown tag becomes en.
 */
private fun normalizedLegalLanguageCode(languageTag: String): String {
  val tag = languageTag.lowercase(Locale.ROOT).replace('_', '-')
  return when {
    // Region checks must come before the broader prefixes: zh-tw, zh-hk and zh-mo count as
    // Traditional here, and likewise fr-ca is tested before fr and en-au before the English
    // default.
    tag.startsWith("zh-hant") || tag.startsWith("zh-tw") || tag.startsWith("zh-hk") || tag.startsWith("zh-mo") -> "zh-Hant"
    // Any remaining zh tag, such as zh-SG or plain zh, is treated as Simplified.
    tag.startsWith("zh") -> "zh-Hans"
    tag.startsWith("ko") -> "ko"
    tag.startsWith("ja") -> "ja"
    tag.startsWith("th") -> "th"
    tag.startsWith("fr-ca") -> "fr-CA"
    tag.startsWith("fr") -> "fr"
    tag.startsWith("en-au") -> "en-AU"
    tag.startsWith("de") -> "de"
    tag.startsWith("tr") -> "tr"
    // Both the nb and no prefixes map to nb, so "no-NO" uses the nb copy.
    tag.startsWith("nb") || tag.startsWith("no") -> "nb"
    tag.startsWith("nl") -> "nl"
    else -> "en"
  }
}

/**
 * Every code normalizedLegalLanguageCode can return has a branch here, so the else branch is not
 * reached. Each messageFormat holds exactly two %@ placeholders, which LegalConsentMessage fills
 * with terms and then privacy.
 */
internal fun legalConsentCopy(languageTag: String): LegalConsentCopy = when (normalizedLegalLanguageCode(languageTag)) {
  "zh-Hans" -> LegalConsentCopy(
    title = "用户协议与隐私政策",
    messageFormat = "使用本应用前，请阅读并同意《%@》和《%@》。同意后方可继续使用。",
    terms = "用户协议",
    privacy = "隐私政策",
    accept = "同意",
    decline = "不同意",
    exitApplication = "退出应用",
    saveError = "同意记录保存失败，请重试",
  )
  "zh-Hant" -> LegalConsentCopy(
    title = "使用者協議與隱私權政策",
    messageFormat = "使用本應用程式前，請閱讀並同意《%@》和《%@》。同意後方可繼續使用。",
    terms = "使用者協定",
    privacy = "隱私權政策",
    accept = "同意",
    decline = "不同意",
    exitApplication = "退出應用程式",
    saveError = "同意記錄儲存失敗，請重試",
  )
  "ko" -> LegalConsentCopy(
    title = "이용 약관 및 개인정보 처리방침",
    messageFormat = "이 앱을 사용하기 전에 %@과 %@을 읽고 동의해 주세요. 동의한 후 계속 사용할 수 있습니다.",
    terms = "사용자 계약",
    privacy = "개인 정보 보호 정책",
    accept = "동의",
    decline = "동의 안 함",
    exitApplication = "앱 종료",
    saveError = "동의 내용을 저장하지 못했습니다. 다시 시도해 주세요.",
  )
  "ja" -> LegalConsentCopy(
    title = "利用規約とプライバシーポリシー",
    messageFormat = "このアプリを使用する前に、%@と%@をお読みいただき、同意してください。同意後に引き続きご利用いただけます。",
    terms = "ユーザー同意書",
    privacy = "プライバシーポリシー",
    accept = "同意する",
    decline = "同意しない",
    exitApplication = "アプリを終了",
    saveError = "同意を保存できませんでした。もう一度お試しください。",
  )
  "th" -> LegalConsentCopy(
    title = "ข้อตกลงผู้ใช้และนโยบายความเป็นส่วนตัว",
    messageFormat = "ก่อนใช้แอปนี้ โปรดอ่านและยอมรับ %@ และ %@ คุณสามารถใช้งานต่อได้หลังจากยอมรับ",
    terms = "ข้อตกลงผู้ใช้",
    privacy = "นโยบายความเป็นส่วนตัว",
    accept = "ยอมรับ",
    decline = "ไม่ยอมรับ",
    exitApplication = "ออกจากแอป",
    saveError = "ไม่สามารถบันทึกการยอมรับได้ โปรดลองอีกครั้ง",
  )
  "fr" -> LegalConsentCopy(
    title = "Conditions d’utilisation et politique de confidentialité",
    messageFormat = "Avant d’utiliser cette app, veuillez lire et accepter les %@ et la %@. Vous pourrez continuer après les avoir acceptées.",
    terms = "Contrat d'utilisation",
    privacy = "Politique de confidentialité",
    accept = "Accepter",
    decline = "Refuser",
    exitApplication = "Quitter l’app",
    saveError = "Impossible d’enregistrer votre accord. Veuillez réessayer.",
  )
  "fr-CA" -> LegalConsentCopy(
    title = "Conditions d’utilisation et politique de confidentialité",
    messageFormat = "Avant d’utiliser cette app, veuillez lire et accepter les %@ et la %@. Vous pourrez continuer après les avoir acceptées.",
    terms = "Contrat d'utilisation",
    privacy = "Politique de confidentialité",
    accept = "Accepter",
    decline = "Refuser",
    exitApplication = "Quitter l’app",
    saveError = "Impossible d’enregistrer votre accord. Veuillez réessayer.",
  )
  "en-AU" -> LegalConsentCopy(
    title = "User Agreement and Privacy Policy",
    messageFormat = "Before using this app, please read and agree to the %@ and %@. You may continue after agreeing.",
    terms = "User Agreement",
    privacy = "Privacy Policy",
    accept = "Agree",
    decline = "Disagree",
    exitApplication = "Exit App",
    saveError = "Unable to save your agreement. Please try again.",
  )
  "en" -> LegalConsentCopy(
    title = "User Agreement and Privacy Policy",
    messageFormat = "Before using this app, please read and agree to the %@ and %@. You may continue after agreeing.",
    terms = "User Agreement",
    privacy = "Privacy Policy",
    accept = "Agree",
    decline = "Disagree",
    exitApplication = "Exit App",
    saveError = "Unable to save your agreement. Please try again.",
  )
  "de" -> LegalConsentCopy(
    title = "Nutzungsvereinbarung und Datenschutzrichtlinie",
    messageFormat = "Bitte lesen und akzeptieren Sie vor der Nutzung dieser App die %@ und die %@. Danach können Sie fortfahren.",
    terms = "Benutzervereinbarung",
    privacy = "Datenschutzrichtlinie",
    accept = "Zustimmen",
    decline = "Ablehnen",
    exitApplication = "App beenden",
    saveError = "Die Zustimmung konnte nicht gespeichert werden. Bitte versuchen Sie es erneut.",
  )
  "tr" -> LegalConsentCopy(
    title = "Kullanıcı Sözleşmesi ve Gizlilik Politikası",
    messageFormat = "Bu uygulamayı kullanmadan önce %@ ve %@ metinlerini okuyup kabul edin. Kabul ettikten sonra devam edebilirsiniz.",
    terms = "Kullanıcı Sözleşmesi",
    privacy = "Gizlilik Politikası",
    accept = "Kabul Et",
    decline = "Kabul Etme",
    exitApplication = "Uygulamadan Çık",
    saveError = "Onay kaydedilemedi. Lütfen tekrar deneyin.",
  )
  "nb" -> LegalConsentCopy(
    title = "Brukeravtale og personvernerklæring",
    messageFormat = "Før du bruker appen, må du lese og godta %@ og %@. Du kan fortsette etter at du har godtatt dem.",
    terms = "Brukeravtale",
    privacy = "Personvernerklæring",
    accept = "Godta",
    decline = "Ikke godta",
    exitApplication = "Avslutt appen",
    saveError = "Kunne ikke lagre samtykket. Prøv på nytt.",
  )
  "nl" -> LegalConsentCopy(
    title = "Gebruikersovereenkomst en privacybeleid",
    messageFormat = "Lees en accepteer de %@ en het %@ voordat je deze app gebruikt. Daarna kun je doorgaan.",
    terms = "Gebruikersovereenkomst",
    privacy = "Privacybeleid",
    accept = "Akkoord",
    decline = "Niet akkoord",
    exitApplication = "App afsluiten",
    saveError = "Je akkoord kon niet worden opgeslagen. Probeer het opnieuw.",
  )
  else -> error("Unsupported normalized legal language")
}


/**
 * Preview renders the gate with a save that always succeeds and an exit that does nothing.
 */
@Preview
@Composable
private fun LegalConsentPreview() = MaodouTheme {
  LegalConsentLaunchGate(onRecordAcceptance = { true }, onExitApplication = {})
}
