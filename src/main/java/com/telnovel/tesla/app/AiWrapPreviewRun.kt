/*
 * Prepares the 3D preview for a chosen wrap task. It clears earlier preview results, checks that
 * the vehicle profile exists and matches the task's template, and turns failures into preview
 * error text.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope

internal suspend fun aiWrapPreviewRun(
    state: AiWrapScreenState,
    profile: AiWrapVehicleProfile?,
    task: AiWrapTask,
    repository: AiWrapRepository,
    renderer: ProductionVehicleRenderer,
    owner: LifecycleOwner,
    latestProfile: State<AiWrapVehicleProfile?>
) {
    // Cleared first, so a failed run never leaves an earlier prepared id in place.
    state.preparedId = null
    state.previewError = null
    val current = profile
    if (current == null) {
        state.previewError = "车辆配置尚未就绪，请稍后重试"
        return
    }
    if (current.templateId != task.templateId) {
        state.previewError = "车衣与当前车型不匹配"
        return
    }
    try {
        coroutineScope {
            prepareSelectedWrap(repository, current, task, renderer, state, owner, latestProfile)
        }
    } catch (error: TimeoutCancellationException) {
        state.previewError = "3D 预览加载超时，请重试"
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        state.previewError = error.message ?: "3D 预览加载失败"
    }
}
