/*
 * Reads a home-screen announcement string from app config and shows it as a single-line row with
 * an icon, where overflowing text can scroll as a marquee. The composable logs a "show" analytics
 * event while active, then keeps three state flags updated through observers that a
 * DisposableEffect registers and removes. These flags track whether the lifecycle is resumed,
 * whether system animators are enabled and whether touch exploration is on. The marquee scrolls
 * only when the caller marks the row active and all three flags allow motion.
 */
package com.telnovel.tesla.app

import android.animation.ValueAnimator
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors

/**
 * Yields empty text when the "android" entry is missing or not a String. A string over 1000
 * characters is dropped whole, checked before trimming. Otherwise whitespace runs collapse to one
 * space, so "  New\n\tfeature " becomes "New feature".
 */
internal fun AppConfigSnapshot.homeAnnouncementText(): String {
    return (objectValue("home_announcements")?.get("android") as? String)
        ?.takeIf { value -> value.length <= 1000 }
        ?.trim()
        ?.replace(Regex("\\s+"), " ")
        .orEmpty()
}

@Composable
internal fun HomeAnnouncement(
    text: String,
    active: Boolean,
    modifier: Modifier = Modifier
) {
    // Keyed on text and active, so each change reruns the effect and can log another "show", for
    // example when active turns false and then true again.
    LaunchedEffect(text, active) {
        if (active && text.isNotBlank()) {
            AnalyticsRuntime.trackEvent(
                "home_announcement",
                mapOf("action" to "show", "source" to "home")
            )
        }
    }

    // Blank text renders nothing, after the effect above has already skipped tracking.
    if (text.isBlank()) return

    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val accessibilityManager = remember(context) {
        context.getSystemService(AccessibilityManager::class.java)
    }
    // Keyed on lifecycle, so a new owner re-reads its initial state; the observer keeps it current
    // after that.
    var lifecycleReady by remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    var animatorsEnabled by remember {
        mutableStateOf(ValueAnimator.areAnimatorsEnabled())
    }
    // A null manager counts as touch exploration being off.
    var touchExplorationEnabled by remember(accessibilityManager) {
        mutableStateOf(accessibilityManager?.isTouchExplorationEnabled == true)
    }

    DisposableEffect(
        lifecycle,
        context,
        accessibilityManager
    ) {
        // Re-reads currentState on every event rather than inspecting the event, so any transition
        // below RESUMED stops the marquee.
        val lifecycleObserver = LifecycleEventObserver { _, _ ->
            lifecycleReady = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        // Posts to the main looper so the state writes happen on the main thread.
        val contentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                animatorsEnabled = ValueAnimator.areAnimatorsEnabled()
            }
        }
        val touchListener = AccessibilityManager.TouchExplorationStateChangeListener { enabled ->
            touchExplorationEnabled = enabled
        }
        lifecycle.addObserver(lifecycleObserver)
        // Watches only the animator duration scale, without descendants; a change makes onChange
        // re-query areAnimatorsEnabled.
        context.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            contentObserver
        )
        accessibilityManager?.addTouchExplorationStateChangeListener(touchListener)
        // Undoes all three registrations; a change in any key disposes them and registers fresh
        // ones.
        onDispose {
            lifecycle.removeObserver(lifecycleObserver)
            context.contentResolver.unregisterContentObserver(contentObserver)
            accessibilityManager?.removeTouchExplorationStateChangeListener(touchListener)
        }
    }

    Row(
        modifier = modifier
            .height(32.dp)
            .maodouGlassCard(RoundedCornerShape(12.dp))
            .clearAndSetSemantics { contentDescription = text }
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(R.drawable.home_announcement),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = MaodouColors.homeVehicleStatusText
        )
        MaodouText(
            text = text,
            modifier = Modifier
                .weight(1f)
                .basicMarquee(
                    iterations = if (
                        active &&
                        lifecycleReady &&
                        animatorsEnabled &&
                        !touchExplorationEnabled
                    ) {
                        Int.MAX_VALUE
                    } else {
                        0
                    },
                    initialDelayMillis = 1_500,
                    velocity = 28.dp
                ),
            color = MaodouColors.homeVehicleStatusText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Clip,
            softWrap = false
        )
    }
}
