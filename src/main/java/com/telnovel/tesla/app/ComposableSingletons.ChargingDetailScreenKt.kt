package com.telnovel.tesla.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.telnovel.tesla.ui.components.MaodouText

/**
 * Captures nothing, so one shared row-scoped instance renders the fixed label everywhere.
 */
internal val `lambda-1389044705`: @Composable RowScope.() -> Unit =
    @Composable { MaodouText(text = "取消") }
