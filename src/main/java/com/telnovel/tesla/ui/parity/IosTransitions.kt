package com.telnovel.tesla.ui.parity

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

object IosTransitions {
    const val MEDIUM_DURATION_MS = 350
}

// UIKit's ease-out curve.
private val IosEaseOutEasing = CubicBezierEasing(0f, 0f, 0.58f, 1f)

fun <T> iosEaseOut(durationMillis: Int): TweenSpec<T> = tween(durationMillis, easing = IosEaseOutEasing)

/** False on the first frame, then true, so animations keyed on it run once on entry. */
@Composable
fun rememberIosTransitionFlag(): Boolean {
    var entered by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { entered = true }
    return entered
}
