/*
 * A suspending check that reports whether the given lazy list item info is non-null.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.lazy.LazyListItemInfo

private suspend fun isLazyItemInfoPresent(info: LazyListItemInfo?): Boolean = info != null
