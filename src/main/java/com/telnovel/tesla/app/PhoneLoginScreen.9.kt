package com.telnovel.tesla.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.parity.IosAlertDialog
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
fun PhoneAccountConfirmationDialog(
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    deleting: Boolean = false,
    appleSession: Boolean = false,
) {
    val feedback = LocalHapticFeedback.current
    // Keyed on feedback and onCancel, so the lambda keeps its identity across recompositions but
    // never calls an outdated callback.
    val onCancelEvent = remember(feedback, onCancel) {
        {
            feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
            onCancel()
        }
    }
    val onConfirmEvent = remember(feedback, onConfirm) {
        {
            feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
            onConfirm()
        }
    }
    // Dismissing from outside the buttons calls onCancel directly, so it skips the haptic tick
    // that the Cancel button gives.
    IosAlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = onConfirmEvent) {
                // Only the delete confirmation uses the danger colour; the logout label keeps the
                // default text colour.
                if (deleting) {
                    MaodouText(
                        text = stringResource(R.string.phone_login_delete_confirm),
                        color = MaodouColors.danger,
                    )
                } else {
                    MaodouText(
                        text = stringResource(R.string.owner_logout),
                    )
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onCancelEvent) {
                MaodouText(
                    text = stringResource(R.string.owner_settings_cancel),
                )
            }
        },
        title = {
            MaodouText(
                text = stringResource(
                    when {
                        // This case must come before the plain deleting case, or it could never
                        // match.
                        deleting && appleSession -> R.string.phone_login_delete_title
                        deleting -> R.string.phone_login_delete
                        else -> R.string.owner_logout_confirm
                    },
                ),
            )
        },
        // Only the delete flow shows a body text; logging out has none.
        text = if (deleting) {
            {
                MaodouText(
                    text = stringResource(R.string.phone_login_delete_message),
                )
            }
        } else {
            null
        },
    )
}

/**
 * Marks the node as a heading so screen readers can jump between method sections.
 */
private fun Modifier.phoneLoginMethodHeading(): Modifier =
    semantics { heading() }

/**
 * Gives accessibility services this description for the node.
 */
private fun Modifier.phoneLoginMethodDescription(description: String): Modifier =
    semantics { contentDescription = description }

/**
 * The RowScope receiver limits this label to use inside a Row.
 */
@Composable
private fun RowScope.phoneLoginLaterOrCancelLabel(
    showLaterLabel: Boolean,
) {
    MaodouText(
        text = if (showLaterLabel) {
            stringResource(R.string.phone_login_later)
        } else {
            stringResource(R.string.owner_settings_cancel)
        },
        color = MaodouColors.lightBackground,
        fontSize = 15.sp,
    )
}
