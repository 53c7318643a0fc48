/*
 * Shows a cropped poster image as a map backdrop and, while playback is requested, the lifecycle
 * is resumed and system animations are enabled, lays a looping muted video over it in a
 * TextureView. Both layers crop around the same point: the poster through a vertical bias, the
 * video through a scale matrix pivoted at the same height fraction. The texture view stays
 * transparent until the first video frame renders, so the poster shows during loading and after
 * errors. While frames arrive, throttled bitmaps of the current frame can be handed to a callback.
 */
package com.telnovel.tesla.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.SystemClock
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.R
import kotlin.math.max

/**
 * Width-to-height ratio the video is treated as having when computing fill-and-crop scaling.
 */
private const val recordingAspectRatio = 1.6923077f
/**
 * Height fraction kept fixed when cropping: 0.64 becomes bias 2 * 0.64 - 1 = 0.28 for the poster
 * and a pivot at 64% of view height for the video.
 */
private const val recordingVerticalAnchor = 0.64f

@Composable
fun NavigationMapRecordingPreview(
    playbackActive: Boolean,
    onBackdropSnapshot: ((Bitmap) -> Unit)? = null,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner so a different owner re-reads its current state instead of keeping the
    // old flag.
    var resumed by remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, _ ->
            resumed = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds(),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(R.drawable.navigation_capture_20260916_poster),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            alignment = BiasAlignment(0f, 2f * recordingVerticalAnchor - 1f),
            contentScale = ContentScale.Crop,
        )
        // When any condition turns false, the AndroidView leaves composition, onRelease frees the
        // player, and only the poster remains.
        if (
            playbackActive &&
            resumed &&
            ValueAnimator.areAnimatorsEnabled()
        ) {
            AndroidView(
                factory = { NavigationPreviewTextureView(context) },
                modifier = Modifier.fillMaxSize(),
                update = { view ->
                    view.backdropSnapshotCallback = onBackdropSnapshot
                },
                onRelease = { view ->
                    view.backdropSnapshotCallback = null
                    view.releasePlayback()
                },
            )
        }
    }
}

private class NavigationPreviewTextureView(
    context: Context,
) : TextureView(context), TextureView.SurfaceTextureListener {
    private var player: MediaPlayer? = null
    var backdropSnapshotCallback: ((Bitmap) -> Unit)? = null
    private var lastBackdropSnapshotAt = 0L

    init {
        isOpaque = false
        // Kept invisible until the player reports that video rendering has started.
        alpha = 0f
        surfaceTextureListener = this
    }

    override fun onSurfaceTextureAvailable(
        texture: SurfaceTexture,
        width: Int,
        height: Int,
    ) {
        // Frees any earlier player so only one player is tied to this view.
        releasePlayback()
        updateVideoTransform(width, height)
        val mediaPlayer = MediaPlayer()
        try {
            context.resources.openRawResourceFd(R.raw.navigation_straight_preview).use { descriptor ->
                mediaPlayer.setDataSource(
                    descriptor.fileDescriptor,
                    descriptor.startOffset,
                    descriptor.length,
                )
            }
            val videoSurface = Surface(texture)
            try {
                mediaPlayer.setSurface(videoSurface)
            } finally {
                videoSurface.release()
            }
            mediaPlayer.isLooping = true
            mediaPlayer.setVolume(0f, 0f)
            // Playback starts only after the asynchronous prepare below completes.
            mediaPlayer.setOnPreparedListener { prepared -> prepared.start() }
            mediaPlayer.setOnInfoListener { _, what, _ ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) alpha = 1f
                // Returning false leaves the info event unhandled.
                false
            }
            mediaPlayer.setOnErrorListener { _, _, _ ->
                alpha = 0f
                // Returning true marks the error as handled, so the completion listener is not
                // invoked.
                true
            }
            player = mediaPlayer
            mediaPlayer.prepareAsync()
        } catch (_: Exception) {
            // If opening or configuring fails, the player is freed and the view stays transparent
            // over the poster.
            mediaPlayer.release()
            player = null
            alpha = 0f
        }
    }

    override fun onSurfaceTextureSizeChanged(
        texture: SurfaceTexture,
        width: Int,
        height: Int,
    ) {
        updateVideoTransform(width, height)
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        releasePlayback()
        // Returning true lets the SurfaceTexture be released once this view stops using it.
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
        val callback = backdropSnapshotCallback ?: return
        val now = SystemClock.uptimeMillis()
        // Takes at most one snapshot per 160 ms; with frames about 33 ms apart, roughly every
        // fifth frame passes.
        if (now - lastBackdropSnapshotAt < 160L || width <= 0 || height <= 0) return
        lastBackdropSnapshotAt = now
        // A failed or null capture is skipped silently.
        runCatching { getBitmap() }.getOrNull()?.let(callback)
    }

    private fun updateVideoTransform(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        val viewAspect = width.toFloat() / height.toFloat()
        // For a 1080x1920 view the aspect is 0.5625, so scaleX ≈ 1.6923 / 0.5625 ≈ 3.01 and scaleY
        // = 1. The frame keeps its proportions, and the width overflowing the view is cropped
        // around its centre.
        val scaleX = max(1f, recordingAspectRatio / viewAspect)
        val scaleY = max(1f, viewAspect / recordingAspectRatio)
        setTransform(
            Matrix().apply {
                setScale(
                    scaleX,
                    scaleY,
                    width * 0.5f,
                    height * recordingVerticalAnchor,
                )
            },
        )
    }

    fun releasePlayback() {
        // Listeners are cleared before release so late callbacks cannot change this view's alpha.
        player?.apply {
            setOnPreparedListener(null)
            setOnInfoListener(null)
            setOnErrorListener(null)
            release()
        }
        player = null
        alpha = 0f
    }
}
