/*
 * Theme data source exposing a fixed preview snapshot; the backing mutable flow is not kept, so
 * the value never changes.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.ThemeDataSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PreviewThemeDataRepository : ThemeDataRepository {
    override val themeData: StateFlow<ThemeDataSnapshot> =
        MutableStateFlow(DashboardDemoSnapshots.previewDefault).asStateFlow()
}
