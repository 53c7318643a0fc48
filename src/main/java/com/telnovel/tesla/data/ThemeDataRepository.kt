/*
 * Exposes the current theme data snapshot as an observable StateFlow.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.ThemeDataSnapshot
import kotlinx.coroutines.flow.StateFlow

interface ThemeDataRepository {
    val themeData: StateFlow<ThemeDataSnapshot>
}
