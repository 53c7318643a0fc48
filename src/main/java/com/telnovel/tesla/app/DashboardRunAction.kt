/*
 * Defines the actions a dashboard run can receive and the setup messages shown over the dashboard.
 * Actions that need data carry ids, versions or a message as data-class fields, and the rest are
 * singleton data objects. DashboardSetupMessage builds its fixed texts through companion
 * factories; some choose between two texts by a flag, and others insert a dashboard name.
 */
package com.telnovel.tesla.app

/**
 * Sealed, so a when over these actions can be exhaustive without an else branch.
 */
sealed interface DashboardRunAction {
    data class NavigationArrived(
        val sessionId: String,
    ) : DashboardRunAction

    data class LiveRuntimeActivated(
        val themeId: String,
    ) : DashboardRunAction

    data class ThemeSettled(
        val themeId: String,
    ) : DashboardRunAction

    data object Retry : DashboardRunAction

    data object RequestLocationPermission : DashboardRunAction

    data class OpenAuthorization(
        val offerBenefit: Boolean,
    ) : DashboardRunAction

    data object OpenMembership : DashboardRunAction

    data object OpenEngineSounds : DashboardRunAction

    data object OpenThemeCatalog : DashboardRunAction

    data object OpenAddressSearch : DashboardRunAction

    data object ToggleDemoPlayback : DashboardRunAction

    data object Exit : DashboardRunAction

    data class ThemeSwiped(val themeId: String) : DashboardRunAction

    data class SelectDashboardTheme(val themeId: String) : DashboardRunAction

    /**
     * The message is nullable, so this action can also be sent with no message.
     */
    data class ShowDrivingMessage(val message: DashboardSetupMessage?) : DashboardRunAction

    /**
     * Identifies a web package by its internal id together with a version string.
     */
    data class SaveWebPackageByInternalId(val packageId: String, val packageVersion: String) : DashboardRunAction

    /**
     * Carries the same package id and version as SaveWebPackageByInternalId.
     */
    data class SaveWebDashboardByInternalIdAndStartBenefit(val packageId: String, val packageVersion: String) : DashboardRunAction

    data object SavePublishedDefault : DashboardRunAction

    data object AddPublishedDefaultAndSave : DashboardRunAction

    data object DisconnectOtherVehicle : DashboardRunAction

    data object PauseOtherVehicleForPlayback : DashboardRunAction

    data object ResumePausedPlayback : DashboardRunAction

    data object RetryMembership : DashboardRunAction

    data object ReplayDrivingGuide : DashboardRunAction

    data object AddCurrentThemeToFavorites : DashboardRunAction

    data object AddCurrentThemeToFavoritesAndSave : DashboardRunAction

    data object AcknowledgeOtherVehicleStartupDestination : DashboardRunAction
}

/** A message shown over the driving dashboard after a setup action. */
data class DashboardSetupMessage(val text: String) {
    companion object {
        /**
         * When deduplicatedIdentity is true, the message uses a longer text that adds a note about
         * merged duplicates.
         */
        fun publishedDefaultSaved(deduplicatedIdentity: Boolean) =
            DashboardSetupMessage(if (deduplicatedIdentity) "已设为默认仪表（已合并重复项）" else "已设为默认仪表")
        fun publishedDefaultFailed() = DashboardSetupMessage("设置默认仪表失败")
        /**
         * The packageInvalid flag selects a more specific load-failure text.
         */
        fun sdkLoadFailed(packageInvalid: Boolean) =
            DashboardSetupMessage(if (packageInvalid) "仪表包无效，加载失败" else "仪表加载失败")
        /**
         * The given name is inserted into the text as it is, without any checks.
         */
        fun webSaved(name: String) = DashboardSetupMessage("已收藏「$name」并设为默认")
        fun webAlreadySaved(name: String) = DashboardSetupMessage("「$name」已在收藏中，已设为默认")
        fun apiV1ModuleRetired() = DashboardSetupMessage("该仪表版本已停用")
        fun webSaveFailed() = DashboardSetupMessage("收藏仪表失败")
    }
}

