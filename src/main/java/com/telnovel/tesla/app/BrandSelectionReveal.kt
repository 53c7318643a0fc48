package com.telnovel.tesla.app

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect

/**
 * begin receives a Rect. dismissPicker and installFirstHome each receive a callback.
 */
internal data class BrandSelectionReveal(
  val pickerModifier: Modifier,
  val rootModifier: Modifier,
  val modalDismissInProgress: Boolean,
  val inProgress: Boolean,
  val begin: (Rect) -> Unit,
  val dismissPicker: (() -> Unit) -> Unit,
  val installFirstHome: (() -> Unit) -> Unit,
)
