/*
 * Maps a route stack and a flag to a nullable presentation id, for use as a suspend function
 * value.
 */
package com.telnovel.tesla.app

/**
 * 只有当前栈顶就是仪表盘且标志为真时，当前仪表盘展示 ID 才成立，否则为空。
 */
internal class DashboardPresentationIdMapper : suspend (List<AppRoute>, Boolean) -> Long? {
    override suspend fun invoke(routes: List<AppRoute>, enabled: Boolean): Long? {
        // Only the last route counts: a dashboard deeper in the stack still gives null.
        val run = routes.lastOrNull() as? AppRoute.DashboardRun ?: return null
        val presentationId = run.presentationId
        return if (enabled) presentationId else null
    }
}
