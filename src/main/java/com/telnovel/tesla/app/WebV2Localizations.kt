/*
 * Picks the dashboard's fifteen UI labels for a locale and passes them to the web side as one JSON
 * object. A nested table maps a language tag to label keys and their translated text. webV2Labels
 * reduces the locale to one of the table's tags: Chinese is handled first and split into
 * simplified or traditional script, then the full tag is tried, then the bare language, and
 * finally English. The table is read-only, so calls need no particular order and share no changing
 * state.
 */
package com.telnovel.tesla.app

import java.util.Locale
import org.json.JSONObject

/**
 * Outer keys must match Locale.toLanguageTag output, with hyphens as in fr-CA and en-AU, or a bare
 * language code. Every inner map holds the same fifteen keys. The chosen map is returned whole,
 * with no per-key fallback to English. A key added to one language therefore has to be added to
 * all of them, or the web side will not find it for those locales.
 */
private val webV2LabelTranslations = mapOf(
    "zh-Hans" to mapOf(
        "now" to "现在", "close" to "关闭", "demo" to "组合演示", "live" to "真实数据",
        "limit" to "限速", "waiting" to "等待有效定位", "navigation" to "导航",
        "music" to "未播放音乐", "trip" to "行程", "range" to "续航", "power" to "功率",
        "arrival" to "到达", "remaining" to "行驶时长", "pause" to "已暂停", "themes" to "Web 仪表",
    ),
    "zh-Hant" to mapOf(
        "now" to "現在", "close" to "關閉", "demo" to "組合演示", "live" to "真實資料",
        "limit" to "速限", "waiting" to "等待有效定位", "navigation" to "導航",
        "music" to "未播放音樂", "trip" to "行程", "range" to "續航", "power" to "功率",
        "arrival" to "抵達", "remaining" to "行駛時間", "pause" to "已暫停", "themes" to "Web 儀表",
    ),
    "en" to mapOf(
        "now" to "Now", "close" to "Close", "demo" to "Combined demo", "live" to "Live data",
        "limit" to "Speed limit", "waiting" to "Waiting for a valid location",
        "navigation" to "Navigation", "music" to "No music playing", "trip" to "Trips",
        "range" to "Range", "power" to "Power", "arrival" to "Arrival",
        "remaining" to "Driving time", "pause" to "Paused", "themes" to "Web dashboards",
    ),
    "en-AU" to mapOf(
        "now" to "Now", "close" to "Close", "demo" to "Combined demo", "live" to "Live data",
        "limit" to "Speed limit", "waiting" to "Waiting for a valid location",
        "navigation" to "Navigation", "music" to "No music playing", "trip" to "Trips",
        "range" to "Range", "power" to "Power", "arrival" to "Arrival",
        "remaining" to "Driving time", "pause" to "Paused", "themes" to "Web dashboards",
    ),
    "ja" to mapOf(
        "now" to "今", "close" to "閉じる", "demo" to "組み合わせデモ", "live" to "実データ",
        "limit" to "制限速度", "waiting" to "有効な位置情報を待っています", "navigation" to "ナビゲーション",
        "music" to "音楽が再生されていません", "trip" to "走行", "range" to "航続距離",
        "power" to "パワー", "arrival" to "到着", "remaining" to "走行時間", "pause" to "一時停止中",
        "themes" to "Web メーター",
    ),
    "ko" to mapOf(
        "now" to "지금", "close" to "닫기", "demo" to "통합 데모", "live" to "실시간 데이터",
        "limit" to "제한 속도", "waiting" to "유효한 위치를 기다리는 중", "navigation" to "네비게이션",
        "music" to "음악이 재생되지 않음", "trip" to "주행", "range" to "주행 가능 거리",
        "power" to "출력", "arrival" to "도착", "remaining" to "주행 시간", "pause" to "일시중지됨",
        "themes" to "웹 계기판",
    ),
    "de" to mapOf(
        "now" to "Jetzt", "close" to "Schließen", "demo" to "Kombinierte Demo",
        "live" to "Live-Daten", "limit" to "Tempolimit",
        "waiting" to "Warten auf gültigen Standort", "navigation" to "Navigation",
        "music" to "Es wird keine Musik gespielt", "trip" to "Fahrten", "range" to "Reichweite",
        "power" to "Leistung", "arrival" to "Ankunft", "remaining" to "Fahrzeit",
        "pause" to "Angehalten", "themes" to "Web-Instrumente",
    ),
    "fr" to mapOf(
        "now" to "Maintenant", "close" to "Fermer", "demo" to "Démo combinée",
        "live" to "Données en direct", "limit" to "Limitation de vitesse",
        "waiting" to "En attente d’une position valide", "navigation" to "Navigation",
        "music" to "Aucune musique ne joue", "trip" to "Trajets", "range" to "Autonomie",
        "power" to "Puissance", "arrival" to "Arrivée", "remaining" to "Durée de conduite",
        "pause" to "En pause", "themes" to "Tableaux de bord Web",
    ),
    "fr-CA" to mapOf(
        "now" to "Maintenant", "close" to "Fermer", "demo" to "Démo combinée",
        "live" to "Données en direct", "limit" to "Limite de vitesse",
        "waiting" to "En attente d’une position valide", "navigation" to "Navigation",
        "music" to "Aucune musique ne joue", "trip" to "Trajets", "range" to "Autonomie",
        "power" to "Puissance", "arrival" to "Arrivée", "remaining" to "Durée de conduite",
        "pause" to "En pause", "themes" to "Tableaux de bord Web",
    ),
    "nb" to mapOf(
        "now" to "Nå", "close" to "Lukk", "demo" to "Kombinert demo",
        "live" to "Sanntidsdata", "limit" to "Fartsgrense",
        "waiting" to "Venter på gyldig posisjon", "navigation" to "Navigasjon",
        "music" to "Ingen musikk som spilles", "trip" to "Turer", "range" to "Rekkevidde",
        "power" to "Effekt", "arrival" to "Ankomst", "remaining" to "Kjøretid",
        "pause" to "Pause", "themes" to "Web-instrumenter",
    ),
    "nl" to mapOf(
        "now" to "Nu", "close" to "Sluiten", "demo" to "Gecombineerde demo",
        "live" to "Livegegevens", "limit" to "Snelheidslimiet",
        "waiting" to "Wachten op een geldige locatie", "navigation" to "Navigatie",
        "music" to "Er wordt geen muziek gespeeld", "trip" to "Ritten", "range" to "Bereik",
        "power" to "Vermogen", "arrival" to "Aankomst", "remaining" to "Rijtijd",
        "pause" to "Gepauzeerd", "themes" to "Web-dashboards",
    ),
    "th" to mapOf(
        "now" to "ตอนนี้", "close" to "ปิด", "demo" to "การสาธิตแบบรวม",
        "live" to "ข้อมูลสด", "limit" to "จำกัดความเร็ว",
        "waiting" to "กำลังรอตำแหน่งที่ถูกต้อง", "navigation" to "การนำทาง",
        "music" to "ไม่มีการเล่นดนตรี", "trip" to "การเดินทาง",
        "range" to "ระยะทางที่วิ่งได้", "power" to "พลัง", "arrival" to "ถึงที่หมาย",
        "remaining" to "เวลาขับขี่", "pause" to "หยุดชั่วคราว", "themes" to "แผงหน้าปัดเว็บ",
    ),
    "tr" to mapOf(
        "now" to "Şimdi", "close" to "Kapat", "demo" to "Birleşik demo",
        "live" to "Canlı veriler", "limit" to "Hız sınırı",
        "waiting" to "Geçerli konum bekleniyor", "navigation" to "Navigasyon",
        "music" to "Müzik çalmıyor", "trip" to "Sürüş", "range" to "Menzil", "power" to "Güç",
        "arrival" to "Varış", "remaining" to "Sürüş süresi", "pause" to "Duraklatıldı",
        "themes" to "Web göstergeleri",
    ),
)

/**
 * The locale is read only when this is called, and nothing is cached between calls.
 */
fun webV2Labels(locale: Locale = Locale.getDefault()): JSONObject {
    val language = locale.toLanguageTag()
    // Checks run from most to least specific. The Chinese branch comes first, so zh-Hans and
    // zh-Hant are reached only through it and never by the exact-tag test.
    val key = when {
        // Traditional script is chosen by script or by region. zh-TW and zh-Hant-CN both give
        // zh-Hant, while zh-CN and plain zh give zh-Hans. getScript is empty when no script is
        // set, so the region decides in that case.
        language.startsWith("zh") ->
            if (locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO")) "zh-Hant" else "zh-Hans"
        // An exact tag wins over the bare language. fr-CA gets its own table, while fr-BE has no
        // entry and drops to fr on the next line; likewise en-AU matches here and en-GB becomes
        // en.
        language in webV2LabelTranslations -> language
        // A language that is not in the table, such as es-ES, falls through to English.
        locale.language in webV2LabelTranslations -> locale.language
        else -> "en"
    }
    // Every branch yields a key that is present in the table, so getValue does not throw here. The
    // result is a new JSONObject built from that map.
    return JSONObject(webV2LabelTranslations.getValue(key))
}
