/*
 * Defines the closed set of actions the support QR feature accepts: load, retry, save image, copy
 * WeChat ID, back.
 */
package com.telnovel.tesla.app

internal sealed interface SupportQrFeatureAction {
    data object Load : SupportQrFeatureAction
    data object Retry : SupportQrFeatureAction
    data object SaveImage : SupportQrFeatureAction
    data object CopyWeChatId : SupportQrFeatureAction
    data object Back : SupportQrFeatureAction
}
