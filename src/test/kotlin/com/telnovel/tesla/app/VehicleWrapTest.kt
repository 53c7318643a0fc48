/*
 * Robolectric tests of three wrap features, each class starting its own StubBackend and closing it
 * after each test. VehicleWrapSubmissionTest writes a file to the cache, runs pickWrapImage with
 * Compose state holders and a counting HapticFeedback, then checks the phase, the hint, the haptic
 * count and what the backend recorded. AiWrapJobTest registers an owner account linked to a
 * software credential and drives AiWrapRepository through create, poll, save and the free quota.
 * VehicleWrapPhotosTest dispatches actions to a VehicleAppearanceController over HTTPS and checks
 * the MediaStore insert and the decoded photo.
 */
package com.telnovel.tesla.app

import android.app.Application
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.data.NetworkVehicleWrapSubmissionRepository
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.SignedCoreApiClient
import com.telnovel.tesla.network.SignedTeslaApiClient
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.network.softwareCredential
import com.telnovel.tesla.vehicleble.TestAndroidKeyStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.StubBackend
import stubs.backend.TeslaAccount
import stubs.backend.markPaid

/**
 * Only the submission phase, the hint and the haptic count are observed; the selected-image state
 * is a fresh holder on each pick.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class VehicleWrapSubmissionTest {
    private val backend = StubBackend.start()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The same base URL fills both ApiEnvironment fields, with the trailing slash removed, and
     * requests are signed with a software credential.
     */
    private val repository = backend.url.trimEnd('/').let { url ->
        NetworkVehicleWrapSubmissionRepository(
            SignedCoreApiClient(ApiEnvironment(url, url), AndroidInstallationRequestSigner(softwareCredential()), UrlConnectionHttpTransport()))
    }
    private val phase = mutableStateOf(WrapSubmissionPhase.EMPTY)
    /**
     * The hint starts from the default VehicleWrapSubmissionUiState hint, so any change comes from
     * pickWrapImage.
     */
    private val hint = mutableStateOf(VehicleWrapSubmissionUiState().hint)
    /**
     * Counts haptic calls: a successful upload expects exactly one and a failed pick none.
     */
    private var pressed = 0
    private val haptics = object : HapticFeedback {
        override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) { pressed += 1 }
    }

    @After
    fun stop() = backend.close()

    /**
     * runBlocking's own scope is handed to pickWrapImage, and runBlocking waits for every
     * coroutine launched in it, so the state is final when pick returns.
     */
    private fun pick(name: String, bytes: ByteArray) = runBlocking {
        val file = File(context.cacheDir, name).apply { writeBytes(bytes) }
        pickWrapImage(context, Uri.fromFile(file), mutableStateOf(null), phase, hint, this, repository, haptics)
    }

    /**
     * A 512×512 solid red bitmap; the quality of 90 affects only JPEG, as PNG is lossless.
     */
    private fun image(format: Bitmap.CompressFormat) = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(format, 90, it)
    }.toByteArray()

    @Test
    fun pickedPngIsUploadedForReview() {
        pick("user-wrap.png", image(Bitmap.CompressFormat.PNG))
        assertEquals(WrapSubmissionPhase.SUCCESS, phase.value)
        // The hint ends with the status the backend gives the submission.
        assertEquals(" · pending_review", hint.value)
        assertEquals(1, pressed)
        assertEquals("user-wrap.png", backend.store.wrapSubmissions.single().getString("fileName"))
    }

    @Test
    fun unreadableFileAndRefusedImageEndInFailure() {
        // Bytes that do not decode as an image fail before any upload, with the read-failure hint.
        pick("notes.png", "not an image".toByteArray())
        assertEquals(WrapSubmissionPhase.FAILURE to "读取图片失败，请重新选择", phase.value to hint.value)
        // A JPEG decodes but ends in failure with the wrap_image_invalid code as its hint.
        pick("photo.jpg", image(Bitmap.CompressFormat.JPEG))
        assertEquals(WrapSubmissionPhase.FAILURE to "wrap_image_invalid", phase.value to hint.value)
        // Both counts are non-negative, so a sum of zero means no submission was stored and no
        // haptic fired.
        assertEquals(0, backend.store.wrapSubmissions.size + pressed)
    }
}

/** AI wraps through the app's AI wrap repository on the stand-in: create, poll, save, and the free quota before membership. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AiWrapJobTest {
    private val backend = StubBackend.start()
    private val credential = softwareCredential()
    private val owner = TeslaAccount("smu_" + "0c".repeat(16), "subject-2", "owner@example.com").also {
        // Registers the account and links the credential's key id to it under the store's lock, so
        // signed requests resolve to this owner.
        synchronized(backend.store) { backend.store.teslaAccounts[it.id] = it; backend.store.deviceLinks[credential.keyId] = it.id }
    }
    private val repository = backend.url.trimEnd('/').let { url ->
        AiWrapRepository(ApplicationProvider.getApplicationContext(),
            SignedTeslaApiClient(ApiEnvironment(url, url), AndroidInstallationRequestSigner(credential), UrlConnectionHttpTransport(), appSigningSecret = "test-secret"),
            "owner-key", backend.store.vin) { true }
    }

    @After
    fun stop() = backend.close()

    @Test
    fun jobIsCreatedOncePolledToItsImageAndSaved() = runBlocking {
        assertEquals(backend.store.vehicle.getString("carType"), repository.eligibleTemplate())
        val request = repository.beginRequest("星空")
        val task = repository.create(request)
        assertTrue(task.active)
        // Creating again from the pending request returns the existing job's id rather than a
        // second job.
        assertEquals(task.id, repository.create(repository.pendingRequest()!!).id)
        val done = repository.detail(task.id)
        assertTrue(done.complete && done.imageUrl.isNotBlank())
        assertTrue(repository.markSaved(task.id).savedForReuse)
        // The saved job is found again by its request id in the job list.
        assertEquals(task.id, selectAiWrapTask(repository.jobs().jobs, request.requestId, null, false)?.id)
    }

    @Test
    fun secondJobNeedsMembershipOnceTheFreeOneIsUsed() = runBlocking {
        repository.create(repository.beginRequest("海浪"))
        // The first job uses up the single free slot.
        assertEquals(0, repository.jobs().quota.remaining)
        // assertThrows takes a plain lambda, so the suspending create runs in a nested
        // runBlocking.
        val refused = assertThrows(AiWrapApiException::class.java) { runBlocking { repository.create(repository.beginRequest("森林")) } }
        assertEquals(403 to "membership_required", refused.statusCode to refused.message)
        backend.markPaid(owner.id)
        // After membership the same prompt that was refused now creates an active job.
        assertTrue(repository.create(repository.beginRequest("森林")).active)
    }
}

/**
 * A catalog wrap saved to Photos through the appearance controller, driven by the actions its screen dispatches
 * (category, wrap, save), with the network appearance repository on the stand-in over HTTPS (the app fetches wrap
 * images only over HTTPS). Native graphics, as the app reads the WebP preview's size before it offers the save.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class VehicleWrapPhotosTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Captured before the backend starts so stop() can restore the process-wide HTTPS socket
     * factory.
     */
    private val defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val backend = StubBackend.start(https = true).apply { trustStandIn() }
    /**
     * One P-256 key pair is both seeded into the test keystore and used by the software
     * credential, so both sign with the same key.
     */
    private val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val scope = MainScope()
    /**
     * Lazy, but stop() still releases it, so the renderer is created even if the test never
     * reached it.
     */
    private val renderer by lazy { ProductionVehicleRenderer(application, backend.store.vin, interactive = false) }

    @After
    fun stop() {
        // The scope is cancelled before the renderer is released, so no launched work uses a
        // released renderer.
        scope.cancel()
        renderer.release()
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls)
        backend.close()
    }

    @Test
    fun chosenWrapIsSavedToPhotos() {
        TestAndroidKeyStore.install()
        TestAndroidKeyStore.seed("maodou.device-auth.v2.production", keyPair)
        val url = backend.url.trimEnd('/')
        val client = SignedCoreApiClient(ApiEnvironment(url, url), AndroidInstallationRequestSigner(softwareCredential(keyPair)), UrlConnectionHttpTransport())
        val repository = NetworkVehicleAppearanceRepository(application, backend.store.vin, renderer, client)
        val controller = VehicleAppearanceController(null, false, repository, renderer, scope, {}, {})
        val photo = ByteArrayOutputStream()
        // Writes to the image with row id 1 land in photo; the test expects the MediaStore insert
        // to yield that id.
        shadowOf(application.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), photo)
        // initialize runs on the scope while the actions are dispatched, and each step is awaited
        // through the looper.
        scope.launch { controller.initialize() }
        controller.dispatch(VehicleAppearanceAction.SelectWrapCategory("system-wraps"))
        awaitLooper(1000, { "${controller.state.value}" }) { controller.state.value.wraps.any { it.id == "wrap-aurora" } }
        controller.dispatch(VehicleAppearanceAction.SelectWrap("wrap-aurora"))
        awaitLooper(1000, { "${controller.state.value}" }) { "wrap-aurora" in controller.state.value.preparedWraps }
        controller.dispatch(VehicleAppearanceAction.SaveWrapToPhotos("wrap-aurora"))
        awaitLooper(1000, { "${controller.state.value}" }) { controller.state.value.transientMessage == "车衣已保存到相册" }
        val saved = shadowOf(application.contentResolver).insertStatements.single().contentValues
        // The display name joins the wrap id with the renderer's current template id, and the file
        // is saved as PNG.
        assertEquals("wrap-aurora-${renderer.currentTemplateId}.png" to "image/png",
            saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME) to saved.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // A single update clears IS_PENDING to 0 once the bytes are written.
        assertEquals(0, shadowOf(application.contentResolver).updateStatements.single().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        val image = BitmapFactory.decodeByteArray(photo.toByteArray(), 0, photo.size())
        // The saved PNG is 1024×1024.
        assertEquals(1024 to 1024, image.width to image.height)
    }
}
