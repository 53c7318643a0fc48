/*
 * Closed set of two singleton actions, saving a QR code or copying an ID.
 */
package com.telnovel.tesla.app

sealed interface ContactDeveloperAction {
    data object SaveQrCode : ContactDeveloperAction
    data object CopyWechatId : ContactDeveloperAction
}
