package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.parity.IosLoadingToast
import com.telnovel.tesla.ui.parity.IosSuccessToast
import com.telnovel.tesla.ui.parity.IosTextToast
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

private const val MEMBERSHIP_LEGAL_ANNOTATION = "membership-legal"

@Composable
private fun MembershipPurchaseLegalText(
    state: MembershipPurchasePageState,
    linksEnabled: Boolean,
    onOpenLegal: (MembershipPurchaseLegalDocument) -> Unit,
    modifier: Modifier = Modifier,
) {
    val text = membershipPurchaseLegalCopy(state)
    val links = listOf(
        "《服务条款》" to MembershipPurchaseLegalDocument.TERMS,
        "《隐私政策》" to MembershipPurchaseLegalDocument.PRIVACY,
        "《会员及续费协议》" to MembershipPurchaseLegalDocument.MEMBERSHIP_AND_RENEWAL,
    )
    // Keyed on the copy alone because the label table never changes.
    val annotated = remember(text) {
        buildAnnotatedString {
            append(text)
            links.forEach { (label, document) ->
                val start = text.indexOf(label)
                if (start >= 0) {
                    // The enum name is the annotation payload and is turned back into a document
                    // on tap, so the tag and the name must match between adding and reading.
                    addStringAnnotation(MEMBERSHIP_LEGAL_ANNOTATION, document.name, start, start + label.length)
                    addStyle(SpanStyle(textDecoration = TextDecoration.Underline), start, start + label.length)
                }
            }
        }
    }
    val onTextClick = remember(linksEnabled, annotated, onOpenLegal) {
        { offset: Int ->
            if (!linksEnabled) Unit else annotated.getStringAnnotations(MEMBERSHIP_LEGAL_ANNOTATION, offset, offset)
                .firstOrNull()
                ?.item
                ?.let { runCatching { MembershipPurchaseLegalDocument.valueOf(it) }.getOrNull() }
                ?.let(onOpenLegal)
            // Forces the lambda to return Unit, as ClickableText expects.
            Unit
        }
    }
    ClickableText(
        text = annotated,
        modifier = modifier.fillMaxWidth(),
        style = TextStyle(
            color = Color.White.copy(alpha = 0.20f),
            fontSize = 10.sp,
            fontFamily = MaodouFonts.text,
            lineHeight = 15.sp,
        ),
        onClick = onTextClick,
    )
}

@Composable
private fun MembershipPurchaseToast(
    message: MembershipPurchaseVisibleMessage,
    retryEnabled: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (message.success) IosSuccessToast(message.text) else IosTextToast(message.text)
        // Retry shows only for messages that allow it, and is dimmed to 0.45 alpha when disabled.
        if (message.allowsProductRetry) {
            MaodouText(
                text = "重试",
                modifier = Modifier
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(MaodouColors.popupSecondaryButton)
                    .clickable(enabled = retryEnabled, role = Role.Button, onClick = onRetry)
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                color = MaodouColors.primaryText.copy(alpha = if (retryEnabled) 1f else 0.45f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

@Composable
private fun MembershipPurchaseBlockingProgress() {
    val source = remember { MutableInteractionSource() }
    // Fills the screen with a click handler that does nothing and has no ripple, so taps are
    // swallowed rather than reaching the purchase controls underneath while work is in progress.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = {},
            )
            .clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        IosLoadingToast("处理中…")
    }
}
