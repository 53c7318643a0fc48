/*
 * Checks push registration, notification handling and click receipts, plus the wearable companion,
 * for a linked account against a StubBackend. graph() seeds the device key, swaps the signed
 * account repository and realtime client into a copy of MainAppGraph's dependencies, and records
 * that copy. stop() can then retire the push runtime bound to it and wait for its session to end
 * before the backend closes. One test calls the push runtime directly through registration, a
 * click receipt and disconnection. Another runs MainActivity and feeds messages to the push SDK's
 * handler, tapping the notifications that appear, and the last checks the watch companion's owner
 * and its failing watch lookup.
 */
package com.telnovel.tesla.app

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.MainActivity
import com.telnovel.tesla.MaodouApplication
import com.telnovel.tesla.UmengPushClickActivity
import com.telnovel.tesla.model.TripDetailSource
import com.umeng.message.NotificationProxyBroadcastReceiver
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.android.agoo.common.AgooConstants
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StubBackend

/**
 * Push registration, notifications and receipts, and the wearable companion for a connected car account against the stand-in backend. As in
 * VehicleControlsTest the device key stands in the test key store and the Tesla client signs with it in software.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushWearTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit builds a new instance for each test, so each test gets its own backend, signed graph
     * and linked account.
     */
    private val backend = StubBackend.start()
    private val signed = SoftwareSignedGraph(backend)
    private val account = signed.linkAccount()
    /**
     * Set by graph(), so stop() retires only a push runtime that a test actually bound.
     */
    private var dependencies: MainAppDependencies? = null

    private fun graph(): MainAppDependencies {
        signed.seedDeviceKey(application)
        // The current graph's Tesla profile is retired before the graph is read again for the
        // copy.
        MainAppGraph.retireTeslaProfile(MainAppGraph.get(application))
        return MainAppGraph.get(application).copy(accountRepository = signed.accountRepository(), realtimeClient = signed.client)
            .also { dependencies = it }
    }

    private fun viewModel(): MainViewModel =
        MainViewModel(application, graph()).also { vm -> vm.resumeHomeCards(); await { vm.activeVehicleSessionKey != null } }

    private fun await(condition: () -> Boolean) = awaitLooper(condition = condition)

    @After
    fun stop() {
        dependencies?.let { UmengPushRuntime.retireTeslaProfile(application, it) }
        // The push session ends with the test: its unregistration finishes before the stand-in closes.
        await { UmengPushRuntime.activeSession == null }
        // The brand runtime keeps its repository for the process; forget the selection made here.
        VehicleBrandRuntime::class.java.getDeclaredField("repositories").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // Drains the main looper so work posted during teardown runs before the backend closes.
        ShadowLooper.idleMainLooper()
        backend.close()
    }

    @Test
    fun signedInDeviceIsRegisteredItsOpenedTripPushConfirmedUntilDisconnected() {
        val vm = viewModel()
        // MainActivity binds the push runtime to the main app's graph; the push SDK reports the device's token.
        UmengPushRuntime.bindTeslaProfile(application, vm.dependencies)
        // Reports a device token the way the push SDK's registration callback would.
        DeviceRegistrationCallback(application).onSuccess("umeng-device-token")
        // Waits for both a push session and a registration stored under the credential's key id.
        await { UmengPushRuntime.activeSession != null && signed.credential.keyId in backend.store.pushRegistrations }
        assertEquals("umeng-device-token", backend.store.pushRegistrations.getValue(signed.credential.keyId).getString("device_token"))
        // A 64-character delivery id: "d1" repeated 32 times.
        val delivery = "d1".repeat(32)
        val extra = JSONObject().put("type", "trip_complete").put("trip_id", "123e4567-e89b-12d3-a456-426614174000")
            .put("vin", backend.store.vin).put("delivery_id", delivery)
        val body = JSONObject().put("msg_id", "m1").put("display_type", "notification")
            .put("body", JSONObject().put("title", "t").put("text", "x")).put("extra", extra)
        // The click activity is built but never set up; onMessage alone starts an activity, which
        // the shadow then hands back.
        val click = Robolectric.buildActivity(UmengPushClickActivity::class.java).get()
        click.onMessage(Intent().putExtra(AgooConstants.MESSAGE_BODY, body.toString()))
        val opened = shadowOf(click).nextStartedActivity
        // What MainActivity.routeDeepLink does with the opened push.
        UmengPushRuntime.recordClick(application, UmengPushRuntime.notificationFromIntent(opened)!!)
        await { delivery in backend.store.pushClicks }
        // Exactly one click receipt, carrying this delivery id.
        assertEquals(listOf(delivery), backend.store.pushClicks)
        // 断开连接 ends the push session.
        vm.disconnectTeslaAccount()
        // Disconnecting removes the registration from the backend.
        await { backend.store.pushRegistrations.isEmpty() }
    }

    /** On MainActivity behind the gates: pushes as the push SDK's own channel hands them over, and taps on its notifications. */
    @Test
    @Config(application = MaodouApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
    fun sdkNotificationsOpenTheirPagesAndTripPushesStayHiddenInFront() {
        // The dispatcher is rearmed and frames paused before the activity composes, and the
        // finally undoes both.
        rearmComposeDispatcher()
        ShadowChoreographer.setPaused(true)
        System.setProperty("maodou.api.baseUrl", backend.url)
        VehicleBrandRuntime.repository(application).select(TeslaVehicleBrand, null)
        // Puts the test graph into MainAppGraph's private field, so MainActivity uses the signed
        // client.
        MainAppGraph::class.java.getDeclaredField("dependencies").apply { isAccessible = true }.set(MainAppGraph, graph())
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).setClass(application, MainActivity::class.java)).setup()
        try {
            val activity = controller.get()
            activity.lifecycleScope.launch { activity.showMainApp(skipInitialDeepLink = false, offline = false) }
            await { activity.betaAccessAllowed }
            DeviceRegistrationCallback(application).onSuccess("umeng-device-token")
            await { UmengPushRuntime.activeSession != null && signed.credential.keyId in backend.store.pushRegistrations }
            val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))
            // Snapshots the shown notifications, lets the SDK's handler process a go_app message,
            // and returns the one new notification, or null when none or several appeared.
            fun push(id: String, extra: JSONObject): Notification? {
                val shown = notifications.allNotifications.toSet()
                PushAgent.getInstance(application).messageHandler.handleMessage(application, UMessage(JSONObject().put("msg_id", id)
                    .put("display_type", "notification").put("body", JSONObject().put("title", "t").put("text", "x").put("after_open", "go_app"))
                    .put("extra", extra)))
                return (notifications.allNotifications - shown).singleOrNull()
            }
            // Replays the notification's content intent through the SDK's proxy receiver, hands
            // the activity start it makes to MainActivity as a new intent, and waits for the
            // expected route.
            fun tap(notification: Notification, route: AppRoute) {
                NotificationProxyBroadcastReceiver().onReceive(application, shadowOf(notification.contentIntent).savedIntent)
                await { shadowOf(application).peekNextStartedActivity() != null }
                controller.newIntent(shadowOf(application).nextStartedActivity)
                await { activity.viewModel.routeStack.value.lastOrNull() == route }
            }
            val tripId = backend.store.trips.first().id
            val delivery = "d2".repeat(32)
            val trip = JSONObject().put("type", "trip_complete").put("trip_id", tripId).put("vin", backend.store.vin).put("delivery_id", delivery)
            // While the activity is in front, a trip push posts no notification.
            assertNull(push("m1", trip))
            controller.pause()
            // Once paused, the same kind of push posts a notification, and its tap opens
            // TripDetail with the DEEP_LINK source.
            tap(push("m2", trip)!!, AppRoute.TripDetail(tripId, backend.store.vin, TripDetailSource.DEEP_LINK))
            // The tap also sends a click receipt carrying the delivery id.
            await { delivery in backend.store.pushClicks }
            controller.resume()
            // Unlike a trip push, a membership_expired push shows a notification even while
            // resumed, and its tap opens Membership.
            tap(push("m3", JSONObject().put("type", "membership_expired"))!!, AppRoute.Membership)
        } finally {
            controller.pause().stop().destroy()
            System.clearProperty("maodou.api.baseUrl")
            ShadowChoreographer.setPaused(false)
            clearComposeFrameRequest()
        }
    }

    @Test
    fun watchRequestIsTakenUnderTheConnectedAccountUntilPlayServicesLooksForTheWatch() {
        val vm = viewModel()
        VehicleBrandRuntime.repository(application).select(TeslaVehicleBrand, null)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // As MainActivity attaches it once the main app shows.
        val companion = WearPhoneCompanion(activity, vm.dependencies, { true }, emptyFlow(), { true })
        // The companion's owner must be the linked account's subject with the backend's vehicle
        // VIN.
        val owner = companion.owner()!!
        assertEquals(account.subject to backend.store.vin, owner.authorization.account to owner.vin)
        // The request expires a minute from now, so it is still valid when handled.
        val request = JSONObject().put("id", "m-1").put("action", "account").put("expires_at_ms", System.currentTimeMillis() + 60_000)
        var finished = false
        // onMessage runs in MainScope, and finished turns true once it returns, so await can poll
        // for it.
        MainScope().launch { companion.onMessage("watch-node", request.toString().toByteArray()); finished = true }
        await { finished }
        companion.close()
        // The request is answered only to a reachable companion watch; that lookup needs the Play services app, which
        // this device lacks, so it ends there without a reply.
        val lookup = Wearable.getCapabilityClient(application).getCapability("maodou_wear_companion_v1", CapabilityClient.FILTER_REACHABLE)
        await { lookup.isComplete }
        // The lookup fails with API_NOT_CONNECTED.
        assertEquals(CommonStatusCodes.API_NOT_CONNECTED, (lookup.exception as ApiException).statusCode)
    }
}
