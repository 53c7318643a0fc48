package com.telnovel.tesla.app

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.telnovel.tesla.model.ChargingEvent

@Composable
internal fun DetailPricingEditDialog(
    field: DetailPricingField,
    draft: String,
    event: ChargingEvent,
    saving: Boolean,
    onDraftChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    val context = LocalContext.current
    val editable = field.editable(event)
    // While saving, back presses and outside taps are ignored, so the dialog stays open until the
    // save ends. Cancel is disabled for the same reason.
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = { Text(field.title) },
        text = {
            Column {
                Text(
                    field.detail(event),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(10.dp))
                // When the field is not editable, the input still shows with an explanation.
                // Confirm is disabled instead of hiding the dialog.
                NumberInputField(
                    value = draft,
                    onValueChange = onDraftChange,
                    label = if (field == DetailPricingField.TOTAL_COST) "费用（元）" else "单价（元/度）",
                    message = if (editable) null else "充电过程中总费用由费率和实时充电量推算，不能直接编辑；如需改单价请等本次充电结束。"
                )
            }
        },
        confirmButton = {
            TextButton(enabled = !saving && editable, onClick = onConfirm) {
                // The spinner replaces the label while saving. The fixed 18dp size keeps the
                // button from resizing.
                if (saving) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) else Text("保存")
            }
        },
        dismissButton = { TextButton(enabled = !saving, onClick = onDismiss) { Text("取消") } },
        properties = DialogProperties(decorFitsSystemWindows = !context.isTalkBackEnabled())
    )
}

@Composable
internal fun DetailDeleteConfirmDialog(
    event: ChargingEvent,
    saving: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    val context = LocalContext.current
    // Hiding depends only on the saving flag, never on the event's own state.
    val canDelete = detailDeleteEnabled(saving)
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = { Text("隐藏这次充电？") },
        text = { Text("仅在本地记录中隐藏，不影响车辆数据", color = MaterialTheme.colorScheme.onSurfaceVariant) },
        confirmButton = {
            TextButton(enabled = canDelete, onClick = onConfirm) {
                if (saving) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) else Text("隐藏")
            }
        },
        dismissButton = { TextButton(enabled = !saving, onClick = onDismiss) { Text("取消") } },
        properties = DialogProperties(decorFitsSystemWindows = !context.isTalkBackEnabled())
    )
}

/**
 * Both values are reset together so that closing the dialog also ends the spinner and re-enables
 * the buttons.
 */
fun clearPricingEdit(editingField: MutableState<DetailPricingField?>, saving: MutableState<Boolean>) {
    editingField.value = null
    saving.value = false
}

fun submitPricing(
    adapter: ChargingFeatureAdapter,
    event: ChargingEvent,
    saving: MutableState<Boolean>,
    unitPrice: Double?,
    totalCost: Double?
) {
    // The flag is set before dispatching, so the buttons disable at once. Nothing here resets it;
    // clearPricingEdit does.
    saving.value = true
    adapter.dispatch(ChargingFeatureAction.SavePricing(event.eventId, unitPrice, totalCost))
}

@Composable
internal fun ChargingDetailColumnContent(
    scrollState: ScrollState,
    uiState: ChargingDetailUiState,
    adapter: ChargingFeatureAdapter,
    event: ChargingEvent?,
    summaryEvent: ChargingEvent?,
    samples: List<ChargingSample>,
    frame: ChargingDetailPresentation.Frame,
    editable: Boolean,
    pricingSession: ChargingEvent?,
    editingField: MutableState<DetailPricingField?>,
    headerInset: Dp
) =     Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(horizontal = 16.dp)
            .padding(top = headerInset + 2.dp, bottom = 34.dp)
    ) {
        if (uiState.requestedVinMismatch) {
            DetailNotice("外部入口指定了另一辆车。为保护账号安全，未自动切换车辆；当前仍使用已选择车辆查询。")
        }
        if (uiState.stale) {
            DetailNotice("当前详情来自缓存，部分实时字段可能已变化。")
            DetailAction("立即刷新") { adapter.dispatch(ChargingFeatureAction.Refresh(ChargingRetryTarget.DETAIL, uiState.sessionId)) }
        }
        when {
            // Branch order matters. A list summary wins over loading and error screens, so a known
            // session never falls back to a bare spinner or failure page.
            event == null && summaryEvent != null -> {
                if (uiState.phase == ChargingContentPhase.ERROR) {
                    DetailNotice("充电详情加载失败，已保留列表摘要。")
                    DetailAction("重试") { adapter.dispatch(ChargingFeatureAction.Retry(ChargingRetryTarget.DETAIL, uiState.sessionId)) }
                } else DetailNotice("正在加载充电详情…")
                DetailHero(summaryEvent)
                // The summary has no live frame, so "now" is the event's own timestamp. Null
                // callbacks keep pricing read-only until the full detail loads.
                DetailMetrics(summaryEvent, now = summaryEvent.lastUpdatedAt ?: summaryEvent.integratedAt, onEditUnitPrice = null, onEditTotalCost = null)
                DetailLocation(summaryEvent.locationName.orEmpty())
            }
            // Nothing requested yet or still loading, and no detail to show
            (uiState.phase == ChargingContentPhase.IDLE || uiState.phase == ChargingContentPhase.LOADING) && event == null -> {
                DetailLoading()
            }
            uiState.phase == ChargingContentPhase.ERROR && event == null -> {
                DetailFailure(uiState.errorMessage ?: "充电详情加载失败") { adapter.dispatch(ChargingFeatureAction.Retry(ChargingRetryTarget.DETAIL, uiState.sessionId)) }
            }
            // Reached only when no summary exists and the phase is neither idle, loading nor
            // error.
            event == null -> DetailEmpty()
            else -> {
                // An error alongside a loaded event means a refresh failed. The previous detail
                // stays visible under the notice.
                uiState.errorMessage?.let {
                    DetailNotice("更新失败：$it，已保留上次详情。")
                    DetailAction("重试更新") { adapter.dispatch(ChargingFeatureAction.Retry(ChargingRetryTarget.DETAIL, uiState.sessionId)) }
                }
                DetailHero(event, detailStatusDescription(event, samples, frame.now))
                // Total cost is not editable during charging, matching the dialog's message. Unit
                // price stays editable.
                DetailMetrics(
                    event,
                    now = frame.now,
                    onEditUnitPrice = if (editable && DetailPricingField.UNIT_PRICE.canEdit(pricingSession, uiState.sessionId)) {
                        { editingField.value = DetailPricingField.UNIT_PRICE }
                    } else null,
                    onEditTotalCost = if (editable && !event.charging && DetailPricingField.TOTAL_COST.canEdit(pricingSession, uiState.sessionId)) {
                        { editingField.value = DetailPricingField.TOTAL_COST }
                    } else null
                )
                DetailPowerChart(event, samples, frame.now)
                DetailLocation(event.locationName.orEmpty())
            }
        }
    }
