package com.telnovel.tesla.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.VehicleWrap
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

private val SectionText = MaodouColors.sectionHeaderText

// Action area of the appearance screen: an optional status message row followed by
// the apply button and, for a non-original wrap category, the save-to-photos button.
@Composable
private fun AppearanceActions(
    state: VehicleAppearanceUiState,
    onAction: (VehicleAppearanceAction) -> Unit,
) {
    // Null when no wrap in the list matches the selected id. Both buttons then depend on the
    // policy or a null check.
    val wrap: VehicleWrap? = state.wraps.firstOrNull { it.id == state.selectedWrapId }
    val prepared = wrap?.let { state.preparedWraps[it.id] }
    val canApply = VehicleAppearancePolicy.canApply(
        state.persistenceAvailable,
        state.renderPhase == VehicleRenderPhase.READY,
        wrap,
        prepared,
        state.selectedWrapCategoryId == null,
        state.savePhase == AppearanceSavePhase.SAVING,
    )
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // Only one message shows, chosen by priority: a denied photo permission outranks a save
        // error, which outranks any transient message.
        val message = when {
            state.photoPermission == PhotoAddPermissionState.DENIED -> "无相册权限，请在设置中开启"
            // A save error with no message text still shows a generic failure message.
            state.savePhase == AppearanceSavePhase.ERROR -> state.saveErrorMessage ?: "保存失败"
            state.transientMessage != null -> state.transientMessage
            else -> null
        }
        if (message != null) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 lets the link keep its width while a long message is cut to one line
                // with an ellipsis.
                MaodouText(
                    text = message,
                    modifier = Modifier.weight(1f),
                    color = SectionText,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The settings link belongs only to the permission-denied message, so it reuses
                // the check from the first branch above.
                if (state.photoPermission == PhotoAddPermissionState.DENIED) {
                    MaodouText(
                        text = "打开设置",
                        modifier = Modifier
                            .clickable { onAction(VehicleAppearanceAction.OpenAppSettings) }
                            .padding(4.dp),
                        color = Color.White,
                        fontSize = 11.sp,
                    )
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ActionButton(
                "应用",
                canApply,
                Modifier.weight(1f),
                { onAction(VehicleAppearanceAction.ApplySelection) },
            )
            // Saving to photos is offered only while a wrap category is selected. That is the
            // inverse of the flag passed to canApply.
            if (state.selectedWrapCategoryId != null) {
                ActionButton(
                    "保存",
                    wrap != null && prepared != null && state.savePhase != AppearanceSavePhase.SAVING,
                    Modifier.weight(1f),
                    { wrap?.let { onAction(VehicleAppearanceAction.SaveWrapToPhotos(it.id)) } },
                )
            }
        }
    }
}
