package com.telnovel.tesla.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.MaodouText

/**
 * Each label is looked up with stringResource during composition, so it follows the current
 * locale.
 */
internal object ComposableSingletonsPhoneLoginScreen {
    internal val `lambda-1`: @Composable (() -> Unit) = { MaodouText(text = stringResource(id = R.string.phone_login_retry)) }

    internal val `lambda-2`: @Composable (RowScope.() -> Unit) = { MaodouText(text = stringResource(id = R.string.phone_login_close)) }

    internal val `lambda-3`: @Composable (RowScope.() -> Unit) = { MaodouText(text = stringResource(id = R.string.phone_login_try_again)) }

    /**
     * Shares the owner_settings_cancel text with lambda-6; each is a single stored instance.
     */
    internal val `lambda-4`: @Composable (RowScope.() -> Unit) = { MaodouText(text = stringResource(id = R.string.owner_settings_cancel)) }

    internal val `lambda-5`: @Composable (() -> Unit) = { MaodouText(text = stringResource(id = R.string.phone_login_delete_message)) }

    internal val `lambda-6`: @Composable (RowScope.() -> Unit) = { MaodouText(text = stringResource(id = R.string.owner_settings_cancel)) }
}
