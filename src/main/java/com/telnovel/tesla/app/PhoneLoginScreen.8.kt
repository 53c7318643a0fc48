package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouFrostedGlass
import com.telnovel.tesla.ui.parity.IosToastHost
import com.telnovel.tesla.ui.theme.MaodouColors

/**
 * Content of the phone login method dialog: a scrim with a frosted panel
 * holding the title, the Apple sign-in button, the SMS action and the cancel
 * button.
 */
@Composable
fun PhoneLoginMethodDialogContent(
    state: PhoneLoginState,
    canAppleSignIn: Boolean,
    bindingCredential: PhoneLoginCredential?,
    panelAlpha: Float,
    panelScale: Float,
    cancelHighlighted: Boolean,
    onDismiss: () -> Unit,
    onAppleSignIn: () -> Unit,
    onChooseSms: () -> Unit,
) {
    // While loading, every action is disabled, including dismissal by tapping the scrim.
    val isLoading = state.loadState == LoadState.Loading
    val alignment = Alignment.BottomCenter
    // Frosted panel with radius 28 anchored at the bottom center.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = alignment) {
        // Tapping outside the panel dismisses the dialog.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clickable(
                    interactionSource = null,
                    indication = null,
                    enabled = !isLoading,
                    onClick = onDismiss,
                ),
        )
        // Modifier order matters here. The safe-drawing and 32/16 dp paddings act as an outer
        // margin, the width is capped at 360 dp before filling, and the 20/24 dp padding after the
        // glass insets the content.
        Column(
            modifier = Modifier
                .safeDrawingPadding()
                .padding(horizontal = 32.dp, vertical = 16.dp)
                .widthIn(max = 360.dp)
                .fillMaxWidth()
                .graphicsLayer {
                    // The layer sits before the frosted glass, so the fade and scale also apply to
                    // the glass background. Scaling uses the default centre pivot.
                    alpha = panelAlpha
                    scaleX = panelScale
                    scaleY = panelScale
                }
                .maodouFrostedGlass(tintAlpha = 0.45f, shape = RoundedCornerShape(28.dp))
                .pointerInput(Unit) {
                    // Taps on the panel itself are consumed so they are not
                    // treated as taps on the outside scrim.
                    awaitEachGesture {
                        // requireUnconsumed = false lets the panel track a tap even when a child
                        // button has already consumed the down. A cancelled gesture returns null,
                        // so nothing is consumed then.
                        awaitFirstDown(requireUnconsumed = false)
                        val released = waitForUpOrCancellation()
                        if (released != null) released.consume()
                    }
                }
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MaodouText(
                text = stringResource(
                    if (bindingCredential == null) {
                        R.string.phone_login_choose_method
                    } else {
                        R.string.phone_login_bind_method
                    },
                ),
                modifier = Modifier.semantics { titleSemantics(this) },
                color = MaodouColors.lightBackground,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(16.dp))
            if (canAppleSignIn) {
                val appleLabel = stringResource(R.string.phone_login_apple)
                // Apple sign-in button drawn from the bundled asset on a white pill.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .alpha(if (isLoading) 0.45f else 1f)
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color.White)
                        .testTag("phoneLogin.apple")
                        .semantics { appleButtonSemantics(appleLabel, this) }
                        .clickable(
                            enabled = !isLoading,
                            role = Role.Button,
                            onClick = onAppleSignIn,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painter = painterResource(R.drawable.apple_sign_in_button),
                        contentDescription = null,
                        modifier = Modifier
                            .height(48.dp)
                            .widthIn(max = 240.dp),
                    )
                }
                // This spacer sits inside the condition, so there is no extra gap when the Apple
                // button is hidden.
                Spacer(Modifier.height(12.dp))
            }
            PhoneActionButton(
                label = stringResource(R.string.phone_login_title),
                enabled = !isLoading,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("phoneLogin.chooseSms"),
                onClick = onChooseSms,
            )
            Spacer(Modifier.height(8.dp))
            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .testTag("phoneLogin.cancelMethod"),
                enabled = !isLoading,
            ) {
                cancelMethodLabel(cancelHighlighted)
            }
        }
        // The toast host is added last and fills the dialog, so toasts draw above the panel and
        // scrim.
        IosToastHost(modifier = Modifier.matchParentSize())
    }
}
