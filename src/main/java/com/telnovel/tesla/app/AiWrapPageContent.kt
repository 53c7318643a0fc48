/*
 * Compose screen for AI wrap jobs, drawn entirely from one AiWrapScreenState. It has three modes.
 * With history set it lists past jobs, and a tapped job expands into the task panel. With no
 * current task it shows a keyword form. Otherwise it shows the current task's panel. User actions
 * go out through the callbacks; the only exception is the keyword, which the text field writes
 * straight into the state. AiWrapTaskPanel picks progress art, a finished result or an error from
 * the task's flags. The 3D preview itself comes from the caller through rendererContent, which is
 * handed a sized Modifier.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
internal fun AiWrapPageContent(
    state: AiWrapScreenState,
    onBack: () -> Unit,
    onMinimize: () -> Unit,
    onOpenHistory: () -> Unit,
    onToggleRecord: (String) -> Unit,
    onRetryHistory: () -> Unit,
    onSubmit: () -> Unit,
    onCreateAnother: () -> Unit,
    onRetryPreview: () -> Unit,
    onSave: (AiWrapTask) -> Unit,
    onApply: () -> Unit,
    rendererContent: @Composable (Modifier) -> Unit,
) {
    // Copied into a local val so the final else branch can smart-cast it to non-null; a property
    // read on state would not smart-cast.
    val task = state.task
    // The whole page scrolls as one column, and the job list is a plain forEach, so every history
    // card is composed at once.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back is disabled while the state is blocked.
            MaodouBackButton(enabled = !state.blocked, onClick = onBack)
            MaodouText("AI 车衣", Modifier.weight(1f).padding(start = 12.dp), MaodouColors.primaryText, fontSize = 17.sp)
            // The comparison with true treats a null task as not active, so minimizing is offered
            // only for a running task.
            if (task?.active == true) AiWrapAction("稍后查看", onMinimize)
            if (!state.history) AiWrapAction("制作记录", onOpenHistory)
        }
        // The quota line appears only when both the catalog and its quota are loaded.
        state.catalog?.quota?.let { MaodouText("剩余 ${it.remaining} 次（免费 ${it.freeLimit} 次）", color = MaodouColors.secondaryText, fontSize = 13.sp) }
        (state.error ?: state.loadError)?.let { MaodouText(it, color = MaodouColors.danger, fontSize = 13.sp) }
        if (state.history) {
            // In history mode a load failure adds a retry next to the error line. The error line
            // shows state.error when set, otherwise loadError.
            if (state.loadError != null) AiWrapAction("重试", onRetryHistory)
            state.jobs.forEach { job ->
                MaodouGlassCard(Modifier.fillMaxWidth().clickable { onToggleRecord(job.id) }) {
                    MaodouText("${job.keyword} · ${job.stageLabel}", Modifier.padding(12.dp), MaodouColors.primaryText)
                    // The expanded job shares the screen-wide preview, working and prepared values
                    // with the current task, so those flags show on whichever panel is drawn.
                    if (state.expandedId == job.id) AiWrapTaskPanel(state, job, onRetryPreview, onSave, onApply, rendererContent)
                }
            }
        } else if (task == null) {
            // Edits are ignored while blocked and cut to 500 characters. The field is also
            // disabled while blocked or while a pending submission exists.
            OutlinedTextField(
                value = state.keyword,
                onValueChange = { if (!state.blocked) state.keyword = it.take(500) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.blocked && state.pending == null,
                label = { MaodouText("描述想要的车衣") },
            )
            // Only the label changes while submitting; the button is not disabled here.
            AiWrapAction(if (state.submitting) "提交中…" else "开始制作", onSubmit)
        } else {
            AiWrapTaskPanel(state, task, onRetryPreview, onSave, onApply, rendererContent)
            // Once the task is no longer active, a button to start another job appears below its
            // panel.
            if (!task.active) AiWrapAction("再做一个", onCreateAnother)
        }
    }
}

@Composable
private fun AiWrapTaskPanel(
    state: AiWrapScreenState,
    task: AiWrapTask,
    onRetryPreview: () -> Unit,
    onSave: (AiWrapTask) -> Unit,
    onApply: () -> Unit,
    rendererContent: @Composable (Modifier) -> Unit,
) {
    // The when branches are checked in order, so an active task shows progress even if complete is
    // also set. A task that is neither active nor complete falls to the error text, or to its
    // stage label when error is null.
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when {
            task.active -> {
                // The mascot is drawn centred on top of the mesh background in a 160 dp box.
                Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                    AiWrapMeshBackground(Modifier.fillMaxSize())
                    AiWrapProgressMascot(Modifier.size(64.dp))
                }
                AiWrapProgressTitle(task.stageLabel)
                MaodouText(task.stageDescription, color = MaodouColors.secondaryText, fontSize = 13.sp)
            }
            task.complete -> {
                // The caller's renderer gets a full-width slot 240 dp high.
                rendererContent(Modifier.fillMaxWidth().height(240.dp))
                // The slow-loading note and the preview error are independent, so both can show at
                // once. A retry button appears only with an error.
                if (state.previewSlow) MaodouText("3D 预览加载较慢，请稍候…", color = MaodouColors.secondaryText, fontSize = 13.sp)
                state.previewError?.let {
                    MaodouText(it, color = MaodouColors.danger, fontSize = 13.sp)
                    AiWrapAction("重试预览", onRetryPreview)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Saving is offered for every completed task. The label switches while working
                    // equals "save".
                    AiWrapAction(if (state.working == "save") "保存中…" else "保存原图") { onSave(task) }
                    // Apply appears only when preparedId equals this task's id, so in the history
                    // list only the prepared job offers it.
                    if (state.preparedId == task.id) AiWrapAction(if (state.working == "apply") "应用中…" else "应用到车辆", onApply)
                }
            }
            else -> MaodouText(task.error ?: task.stageLabel, color = MaodouColors.danger, fontSize = 13.sp)
        }
    }
}

/**
 * The shared button style used by every action on the page.
 */
@Composable
private fun AiWrapAction(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { MaodouText(label, color = MaodouColors.primaryText) }
}
