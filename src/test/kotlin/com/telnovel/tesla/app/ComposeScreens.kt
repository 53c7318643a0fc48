package com.telnovel.tesla.app

import android.app.Activity
import android.content.ContextWrapper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Assert.fail
import org.robolectric.shadows.ShadowLooper

/* What the Compose screen tests (AppShellTest, PhoneLoginTest, OtherVehicleAppTest, AppearanceTest, ProfileSettingsTest) share to drive a screen in Robolectric. */

/**
 * Advances the main looper [steps] times by [stepMillis] of clock, letting background work run in between. Each step also
 * runs Compose's UI dispatchers' queued tasks and a frame: they are process-wide, and one that an earlier test left waiting
 * on a message or frame the looper reset dropped would never run again.
 */
internal fun idleFrames(steps: Int, stepMillis: Long = 100) = repeat(steps) {
    ShadowLooper.idleMainLooper(stepMillis, TimeUnit.MILLISECONDS)
    pumpComposeDispatchers()
    Thread.sleep(10)
}

private fun pumpComposeDispatchers() {
    val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }
    listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread)
        .mapNotNull { it[ContinuationInterceptor] as? AndroidUiDispatcher }.distinct()
        .forEach { dispatcher ->
            val pump = callback.get(dispatcher)
            (pump as Runnable).run()
            (pump as Choreographer.FrameCallback).doFrame(System.nanoTime())
        }
}

/**
 * Compose's main dispatcher and its Choreographer live for the whole JVM; a frame or trampoline an earlier test left
 * pending was dropped with that test's looper, so nothing composed later would run. Runs what is queued and re-arms them.
 */
internal fun rearmComposeDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    (AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher) as Choreographer.FrameCallback)
        .doFrame(System.nanoTime())
    Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }.set(dispatcher.choreographer, false)
}

/** FileProvider keeps each authority's roots for the whole JVM, but every test has its own cache folder: forgets them. */
internal fun forgetFileProviderRoots() =
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/** The windows of [activity]: its own and the dialogs and popups it opened. */
@Suppress("UNCHECKED_CAST")
internal fun composeRoots(activity: Activity?): List<View> {
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
    return listOfNotNull(activity?.window?.decorView) + views.filter { view ->
        generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }.any { it === activity }
    }
}

/**
 * The semantics tree of the Compose view in [view], laid out first as Compose's test rule does: Compose leaves a change that
 * keeps the view's size (a toast over the screen, a lazy list's items) to its next draw, which Robolectric never runs.
 */
internal fun semanticsRoot(view: View): SemanticsNode? {
    if (view is ViewRootForTest) return view.run { measureAndLayoutForTest(); semanticsOwner.unmergedRootSemanticsNode }
    if (view is ViewGroup) for (index in 0 until view.childCount) semanticsRoot(view.getChildAt(index))?.let { return it }
    return null
}

/** The texts and content descriptions of [node] and everything under it. */
internal fun semanticsLabels(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        node.children.flatMap(::semanticsLabels)

internal fun screenTexts(activity: Activity?): List<String> = composeRoots(activity).mapNotNull(::semanticsRoot).flatMap(::semanticsLabels)

/**
 * Presses the control labelled [label] (its own content description, else its texts) in the topmost window of [activity]
 * that has one (a dialog before the screen under it); [last] takes the last such control instead of the first. Tries up to
 * ten times, running [settle] after each try.
 */
internal fun clickLabelled(activity: Activity?, label: String, last: Boolean = false, settle: () -> Unit = { idleFrames(8) }) {
    fun matches(node: SemanticsNode): List<() -> Boolean> {
        val inner = node.children.flatMap(::matches)
        if (inner.isNotEmpty()) return inner
        val action = node.config.getOrNull(SemanticsActions.OnClick)?.action ?: return emptyList()
        val own = node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        return if (label in own || own.isEmpty() && label in semanticsLabels(node)) listOf(action) else emptyList()
    }
    repeat(10) {
        val found = composeRoots(activity).reversed().mapNotNull(::semanticsRoot).flatMap(::matches)
        val pressed = (if (last) found.lastOrNull() else found.firstOrNull())?.invoke() == true
        settle()
        if (pressed) return
    }
    fail("no control \"$label\" in ${screenTexts(activity)}")
}

/**
 * Clears the marks of a frame and a trampoline Compose's main dispatcher asked for, so that a later test's compositions ask
 * again instead of waiting on a request its looper reset dropped. For @After: [rearmComposeDispatcher] runs what is queued,
 * which may ask anew.
 */
internal fun clearComposeFrameRequest() {
    val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    listOf("scheduledFrameDispatch", "scheduledTrampolineDispatch").forEach {
        AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(main, false)
    }
}
