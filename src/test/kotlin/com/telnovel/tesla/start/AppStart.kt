/*
 * Launches the app's main activity under Robolectric against a StubBackend and lets its main
 * looper run for a set time. It then saves a PNG of the window and a text file of every visible
 * string. collectTexts walks the classic view tree and hands any Compose root to collectSemantics,
 * so texts from both kinds of UI land in one list in depth-first order.
 */
package com.telnovel.tesla.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StubBackend

/**
 * The start command (README): launches MaodouApplication and MainActivity in Robolectric, optionally with the link
 * given in -Dmaodou.link, lets it run for -Dmaodou.seconds (default 3), then writes the screen to target/app-start.png
 * and its visible texts to target/app-start.txt. The stand-in backend (stubs/backend) runs on 127.0.0.1 for it, on the port
 * of -Dmaodou.stub.port, and -Dmaodou.api.baseUrl points the app at it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @Test
    fun start() = StubBackend.start(System.getProperty("maodou.stub.port")?.toIntOrNull() ?: 0).use { backend ->
        System.setProperty("maodou.api.baseUrl", backend.url)
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName("com.telnovel.tesla.MainActivity") as Class<Activity>
        val link = System.getProperty("maodou.link")?.takeIf(String::isNotBlank)
        val intent = Intent(Intent.ACTION_MAIN).setClassName("com.telnovel.tesla", activityClass.name)
        // A non-blank link turns the intent into ACTION_VIEW carrying that URI; otherwise it stays
        // ACTION_MAIN.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        val seconds = System.getProperty("maodou.seconds")?.toLongOrNull() ?: 3
        // Each step advances the main looper by 100 ms and sleeps 10 ms of real time. The default
        // of 3 seconds gives 30 steps, which is 3 s of looper time.
        repeat((seconds * 10).toInt()) { ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); Thread.sleep(10) }
        val root = activity.window.decorView
        val out = File(System.getProperty("maodou.out") ?: "target")
        out.mkdirs()
        // Both sizes are raised to at least 1 because createBitmap throws on a zero width or
        // height.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val copied = java.util.concurrent.CountDownLatch(1)
        // The callback is posted to a main-looper handler, so the idle call below delivers it. The
        // await then waits at most 5 seconds.
        android.view.PixelCopy.request(activity.window, bitmap, { copied.countDown() }, android.os.Handler(android.os.Looper.getMainLooper()))
        ShadowLooper.idleMainLooper()
        copied.await(5, java.util.concurrent.TimeUnit.SECONDS)
        File(out, "app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = mutableListOf<String>()
        collectTexts(root, texts)
        File(out, "app-start.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println("app-start: ${activity.javaClass.simpleName}, ${texts.size} texts -> ${out.absolutePath}/app-start.{png,txt}")
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // A Compose root adds its semantics texts, read from the unmerged tree, before its child
        // views are visited.
        if (view is ViewRootForTest) collectSemantics(view.semanticsOwner.unmergedRootSemanticsNode, texts)
        if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
        if (view is ViewGroup) for (index in 0 until view.childCount) collectTexts(view.getChildAt(index), texts)
    }

    private fun collectSemantics(node: SemanticsNode, texts: MutableList<String>) {
        // A node may carry several Text entries and one EditableText; parents are added before
        // their children.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
        node.children.forEach { collectSemantics(it, texts) }
    }
}
