/*
 * Downloads and checks a wrap's assets for a template, then records the wrap as Cached together
 * with its preview path and prepared object. Both are keyed by wrapId. The prepared wrap is then
 * passed to showPreparedWrapIfSelected. A failure marks the download Failed and sets a transient
 * message.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleWrap
import java.util.concurrent.CancellationException

internal suspend fun VehicleAppearanceController.prepareWrapDownload(
    repository: VehicleAppearanceFeatureRepository,
    wrap: VehicleWrap,
    activeTemplateId: String,
    wrapId: String,
) {
    try {
        val prepared = repository.prepareWrap(wrap, activeTemplateId)
        // The result is discarded if the controller closed or the user switched templates during
        // preparation.
        if (closed || selectedTemplateId() != activeTemplateId) return
        mutableState.value = mutableState.value.copy(
            downloads = mutableState.value.downloads + (wrapId to AssetDownloadState.Cached),
            thumbnailPaths = mutableState.value.thumbnailPaths + (wrapId to prepared.previewImagePath),
            preparedWraps = mutableState.value.preparedWraps + (wrapId to prepared),
        )
        showPreparedWrapIfSelected(prepared)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Failures check only closed, not the template, so a failure is still recorded after a
        // template switch.
        if (closed) return
        val message = e.message ?: "车衣资源下载或校验失败"
        mutableState.value = mutableState.value.copy(
            downloads = mutableState.value.downloads + (wrapId to AssetDownloadState.Failed(message)),
            transientMessage = message,
        )
    }
}
