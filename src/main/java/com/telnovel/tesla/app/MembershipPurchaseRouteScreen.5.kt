package com.telnovel.tesla.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.DashboardTheme
import com.telnovel.tesla.model.MembershipPlan
import com.telnovel.tesla.model.MembershipProduct
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

/**
 * Plans render in this list's order, and only the plans listed here get a row, so only LIFETIME is
 * shown.
 */
private val MembershipPurchasePlanOrder = listOf(
    MembershipPlan.LIFETIME,
)

@Composable
fun LazyItemScope.MembershipPurchasePlanItem(
    state: MembershipPurchasePageState,
    locked: Boolean,
    feedback: HapticFeedback,
    onPlanSelected: (MembershipPlan) -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        MembershipPurchasePlanOrder.forEach { plan ->
            val presentation = membershipPurchasePlanPresentation(state, plan)
            // remember keys on feedback, onPlanSelected and plan, so each row keeps the same
            // onClick lambda until one of these changes. While locked is true, every row is
            // disabled.
            MembershipPurchasePlanRow(
                presentation = presentation,
                selected = state.selectedPlan == plan,
                enabled = locked.not(),
                onClick = remember(feedback, onPlanSelected, plan) {
                    { onPlanClick(feedback, onPlanSelected, plan) }
                },
            )
        }
    }
}

private fun onPlanClick(
    feedback: HapticFeedback,
    onPlanSelected: (MembershipPlan) -> Unit,
    plan: MembershipPlan,
) {
    // The haptic fires before the selection callback, so the tap is felt even if the callback
    // leaves the screen.
    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
    onPlanSelected(plan)
}

private fun onProductClick(
    product: MembershipProduct?,
    feedback: HapticFeedback,
    onProductSelected: (MembershipProduct) -> Unit,
) {
    // A null product returns before the haptic, so there is neither feedback nor a selection
    // callback.
    val selectedProduct = product ?: return
    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
    onProductSelected(selectedProduct)
}

private fun onLegalClick(
    feedback: HapticFeedback,
    onDocumentSelected: (MembershipPurchaseLegalDocument) -> Unit,
    document: MembershipPurchaseLegalDocument,
) {
    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
    onDocumentSelected(document)
}

@Composable
private fun MembershipPurchaseTopBar(
    restoreLabel: String?,
    closeEnabled: Boolean,
    restoreEnabled: Boolean,
    restoreInProgress: Boolean,
    onBack: () -> Unit,
    onRestore: () -> Unit,
) {
    // The fixed 60dp height keeps the bar the same size whether or not the restore label is
    // present.
    Row(
        modifier = Modifier.fillMaxWidth().height(60.dp).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MaodouBackButton(
            contentDescription = "关闭会员购买页",
            enabled = closeEnabled,
            onClick = onBack,
        )
        // When restoreLabel is null, both the spacer and the restore link are left out. The
        // weighted spacer pushes the label to the trailing edge.
        if (restoreLabel != null) {
            Spacer(Modifier.weight(1f))
            MaodouText(
                text = restoreLabel,
                modifier = Modifier.clickable(
                    enabled = restoreEnabled,
                    role = Role.Button,
                    onClick = onRestore,
                ).padding(10.dp),
                // Dimmed while restore is disabled or already running.
                color = MaodouColors.sectionHeaderText.copy(
                    alpha = if (restoreEnabled && restoreInProgress.not()) 1f else 0.4f,
                ),
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
private fun MembershipPurchaseThemePreview(
    themePreview: @Composable () -> Unit,
    previewThemes: List<DashboardTheme>,
    previewActive: Boolean,
    speedUnit: SpeedUnitPreference,
    modifier: Modifier = Modifier,
) {
    // The constraints scope is passed down as scope, so the preview content can size itself from
    // the available width and height.
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth(),
    ) {
        MembershipPurchaseThemePreviewContent(
            themePreview = themePreview,
            previewThemes = previewThemes,
            previewActive = previewActive,
            speedUnit = speedUnit,
            scope = this,
        )
    }
}
