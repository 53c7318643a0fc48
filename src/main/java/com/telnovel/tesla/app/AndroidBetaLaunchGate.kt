/*
 * Gates app launch on beta access by drawing a frosted overlay above either launch branding or a
 * plain background, based on the caller's AndroidBetaAccessState. The overlay always swallows
 * touches. Once access is denied and the check has finished, it also shows a code dialog. The
 * dialog keeps the typed code locally and reports intent only through onActivate, onRetry or
 * onExit, so the caller owns every state change, including loading. Inline status text comes from
 * betaAccessMessage, keyed by the state's reason string.
 */
package com.telnovel.tesla.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.input.pointer.pointerInput

import com.telnovel.tesla.data.AndroidBetaAccessState
import com.telnovel.tesla.ui.components.FrostedOverlayHost
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.parity.IosAlertDialog
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.maodouNumberVisualTransformation

/**
 * Picks both layers from state.allowed and state.reason. For example, allowed=false with reason
 * "checking" shows branding and no dialog. allowed=false with "expired" shows the background plus
 * the dialog. allowed=true shows branding with no dialog, but the touch-blocking box is still
 * composed.
 */
@Composable
fun AndroidBetaLaunchGate(
    state: AndroidBetaAccessState,
    onActivate: (String) -> Unit,
    onRetry: () -> Unit,
    onExit: () -> Unit,
    showLaunchBranding: Boolean = true
) {
    FrostedOverlayHost(
        overlay = {
            // Swallows every pointer event so nothing underneath the gate can be touched.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // Keyed on Unit, so this loop starts once and is not restarted on
                        // recomposition. It ends only when the coroutine is cancelled as the Box
                        // leaves composition.
                        awaitPointerEventScope {
                            while (true) {
                                awaitPointerEvent().changes.forEach { change -> change.consume() }
                            }
                        }
                    }
            )
            if (!state.allowed && state.reason != "checking") {
                // Reached only when access is denied and the check is no longer "checking". While
                // checking, input is blocked but no prompt appears.
                AndroidBetaCodeDialog(
                    state = state,
                    onActivate = onActivate,
                    onRetry = onRetry,
                    onExit = onExit
                )
            }
        },
        content = {
            if (showLaunchBranding && (state.reason == "checking" || state.allowed)) {
                // With showLaunchBranding false, this branch is never taken and the background is
                // always shown.
                AppLaunchScreen()
            } else {
                LegalConsentHomeBackground()
            }
        }
    )
}

@Composable
private fun AndroidBetaCodeDialog(
    state: AndroidBetaAccessState,
    onActivate: (String) -> Unit,
    onRetry: () -> Unit,
    onExit: () -> Unit
) {
    // rememberSaveable keeps a partly typed code across configuration changes. It starts empty.
    var code by rememberSaveable { mutableStateOf("") }
    val haptic = LocalHapticFeedback.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // A loading state blocks every submission. Otherwise a non-blank code is required only for
    // "not_activated". Under any other reason, an empty field is allowed and means retry. For
    // example, reason "expired" with an empty code gives true and leads to onRetry, while
    // "not_activated" with an empty code gives false.
    val canSubmit = !state.loading && (code.isNotBlank() || state.reason != "not_activated")
    // Shared by the confirm button and the keyboard Done action. It re-checks canSubmit because
    // the Done action does not look at the button's enabled flag. The keyboard is hidden before
    // the callback runs. A whitespace-only code counts as blank and takes the retry path; any
    // other code is passed untrimmed.
    fun submit() {
        if (!canSubmit) return
        keyboardController?.hide()
        haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
        if (code.isBlank()) onRetry() else onActivate(code)
    }

    // Outside taps and back presses are ignored while loading, so a request in flight cannot be
    // abandoned from here.
    IosAlertDialog(
        onDismissRequest = {
            if (!state.loading) onExit()
        },
        confirmButton = {
            TextButton(
                onClick = ::submit,
                modifier = Modifier.fillMaxSize(),
                enabled = canSubmit
            ) {
                // Picks the same branch as submit: a loading label while loading, a retry label
                // when the field is blank and the reason is not "not_activated", and an activate
                // label otherwise.
                MaodouText(
                    text = if (state.loading) {
                        "\u9a8c\u8bc1\u4e2d\u2026"
                    } else if (code.isBlank() && state.reason != "not_activated") {
                        "\u91cd\u8bd5"
                    } else {
                        "\u6fc0\u6d3b"
                    },
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                    onExit()
                },
                modifier = Modifier.fillMaxSize(),
                enabled = !state.loading
            ) {
                MaodouText(text = "\u9000\u51fa\u5185\u6d4b\u7248")
            }
        },
        title = {
            BackHandler {
                // Placed in the title slot so back handling is active exactly while the dialog is
                // composed, and ignored while loading.
                if (!state.loading) onExit()
            }
            MaodouText(
                text = "\u6bdb\u8c46\u5b89\u5353\u5185\u6d4b",
                modifier = Modifier.semantics { heading() }
            )
        },
        text = {
            MaodouText(text = "\u8bf7\u8f93\u5165\u6216\u7c98\u8d34\u6536\u5230\u7684\u5185\u6d4b\u7801\u3002")
        }
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            val textStyle = TextStyle(
                color = MaodouColors.primaryText,
                fontSize = 17.sp,
                fontFamily = MaodouFonts.text,
                lineHeight = 22.sp
            )
            // Input is cut to 64 characters on every change, including pastes. Character
            // capitalization is only a keyboard hint, and the visual transformation changes only
            // what is displayed, so the stored code may still hold lowercase letters.
            BasicTextField(
                value = code,
                onValueChange = { code = it.take(64) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 46.dp)
                    .clip(RoundedCornerShape(50))
                    .background(MaodouColors.overlayBackground)
                    .semantics { contentDescription = "\u5185\u6d4b\u7801" },
                enabled = !state.loading,
                textStyle = textStyle,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = { submit() }
                ),
                singleLine = true,
                visualTransformation = maodouNumberVisualTransformation,
                cursorBrush = SolidColor(MaodouColors.primaryText),
                decorationBox = { inner ->
                    Box(
                        modifier = Modifier
                            .heightIn(min = 46.dp)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // The placeholder appears only while the field is empty. It is drawn
                        // before the inner field so the cursor sits on top of it.
                        if (code.isEmpty()) {
                            MaodouText(
                                text = "\u5185\u6d4b\u7801",
                                style = textStyle.copy(color = MaodouColors.secondaryText)
                            )
                        }
                        inner()
                    }
                }
            )
            // While loading, a neutral progress line is shown. Otherwise every reason except
            // "not_activated" shows its mapped message in the danger color, and "not_activated"
            // adds no line below the field.
            if (state.loading) {
                MaodouText(
                    text = "\u6b63\u5728\u9a8c\u8bc1\u5185\u6d4b\u8d44\u683c\u2026",
                    color = MaodouColors.secondaryText,
                    fontSize = 12.sp
                )
            } else if (state.reason != "not_activated") {
                MaodouText(
                    text = betaAccessMessage(state.reason),
                    color = MaodouColors.danger,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Maps the state's reason string to a fixed message. "expired" and "beta_code_expired" share the
 * same text, as do "disabled" and "beta_code_disabled". Any unlisted reason, including an empty
 * one, falls through to the final generic text.
 */
private fun betaAccessMessage(reason: String): String = when (reason) {
    "not_activated" -> "\u5f53\u524d\u8bbe\u5907\u5c1a\u672a\u6fc0\u6d3b"
    "checking" -> "\u6b63\u5728\u68c0\u67e5\u5185\u6d4b\u8d44\u683c\u2026"
    "expired" -> "\u4f60\u7684\u5185\u6d4b\u8d44\u683c\u5df2\u5230\u671f\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u5ef6\u671f"
    "disabled" -> "\u4f60\u7684\u5185\u6d4b\u8d44\u683c\u5df2\u505c\u7528\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458"
    "beta_code_already_used" -> "\u8be5\u5185\u6d4b\u7801\u5df2\u7ed1\u5b9a\u5176\u4ed6\u8bbe\u5907\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u91cd\u7f6e"
    "beta_code_invalid" -> "\u5185\u6d4b\u7801\u4e0d\u6b63\u786e\uff0c\u8bf7\u68c0\u67e5\u540e\u91cd\u8bd5"
    "beta_rate_limited" -> "\u5c1d\u8bd5\u6b21\u6570\u8f83\u591a\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
    "beta_code_expired" -> "\u4f60\u7684\u5185\u6d4b\u8d44\u683c\u5df2\u5230\u671f\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u5ef6\u671f"
    "beta_code_disabled" -> "\u4f60\u7684\u5185\u6d4b\u8d44\u683c\u5df2\u505c\u7528\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458"
    "beta_device_already_bound" -> "\u5f53\u524d\u8bbe\u5907\u5df2\u6709\u5185\u6d4b\u8bb0\u5f55\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u6062\u590d\u6216\u5ef6\u671f"
    else -> "\u6682\u65f6\u65e0\u6cd5\u9a8c\u8bc1\u5185\u6d4b\u8d44\u683c\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5"
}
