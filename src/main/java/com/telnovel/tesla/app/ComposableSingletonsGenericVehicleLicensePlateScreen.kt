/*
 * Top-level composable lambdas that supply the plate editor's backdrop, title and button labels.
 * Because each is a val, it is created once, and the same instance can be passed into slots on
 * every composition. The labels have a RowScope receiver, so they fit row-based content slots such
 * as button bodies.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.MaodouText

@Suppress("ktlint:standard:function-naming")
internal val plateEditorBackdrop: @Composable () -> Unit = { OtherVehicleBackdrop(Modifier.fillMaxSize()) }

/**
 * Done and Cancel use bold text, while the title and the retry label keep the default weight.
 */
@Suppress("ktlint:standard:function-naming")
internal val plateEditorDoneLabel: @Composable RowScope.() -> Unit =
    @Composable {
        MaodouText(
            stringResource(R.string.generic_plate_editor_done),
            fontWeight = FontWeight.Bold,
        )
    }

@Suppress("ktlint:standard:function-naming")
internal val plateEditorCancelLabel: @Composable RowScope.() -> Unit =
    @Composable {
        // Reuses the owner settings cancel string rather than a plate-specific one.
        MaodouText(
            stringResource(R.string.owner_settings_cancel),
            fontWeight = FontWeight.Bold,
        )
    }

@Suppress("ktlint:standard:function-naming")
internal val plateEditorTitle: @Composable () -> Unit =
    @Composable {
        MaodouText(stringResource(R.string.generic_plate_editor_title))
    }

@Suppress("ktlint:standard:function-naming")
internal val plateEditorRetryLabel: @Composable RowScope.() -> Unit =
    @Composable {
        MaodouText(stringResource(R.string.generic_plate_retry))
    }
