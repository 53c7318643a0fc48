/*
 * Closed set of user actions on page backgrounds: retry, pick a custom image, or select an option.
 */
package com.telnovel.tesla.app

sealed interface PageBackgroundAction {
    data object Retry : PageBackgroundAction
    data object PickCustom : PageBackgroundAction
    data class Select(val option: PageBackgroundOption) : PageBackgroundAction
}
