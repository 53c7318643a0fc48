/*
 * Six singleton actions in a sealed interface, so a when over them needs no else branch.
 */
package com.telnovel.tesla.app

sealed interface AboutAction {
    data object OpenTerms : AboutAction
    data object OpenPrivacy : AboutAction
    data object OpenLicenses : AboutAction
    data object OpenIcp : AboutAction
    data object OpenDebug : AboutAction
    data object UploadLogs : AboutAction
}
