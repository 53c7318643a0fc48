/*
 * Lists the user intents a theme catalog screen can send. The object cases carry no data, while
 * the other cases name the affected theme by id or carry a visibility flag.
 */
package com.telnovel.tesla.app

sealed interface ThemeCatalogAction {
    data object StartDemoPlayback : ThemeCatalogAction

    data object OpenMembership : ThemeCatalogAction

    data object Refresh : ThemeCatalogAction

    data class SetPreviewVisibility(val visible: Boolean) : ThemeCatalogAction

    data class SelectTheme(val themeId: String) : ThemeCatalogAction

    data class PreviewTheme(val themeId: String) : ThemeCatalogAction

    data class SetActivePreview(val themeId: String?) : ThemeCatalogAction

    data class DownloadTheme(val themeId: String) : ThemeCatalogAction

    data class ApplyTheme(val themeId: String) : ThemeCatalogAction

    data class RetryThemeDownload(val themeId: String) : ThemeCatalogAction
}
