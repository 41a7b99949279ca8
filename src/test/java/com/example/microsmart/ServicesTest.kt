/*
 * Drives the app's background services under Robolectric, against a TestBackend started for each
 * test. A push is handed to MyFirebaseMessagingService, the service it starts is taken from the
 * shadow application's started-service queue and run with that same intent, and the outcome is
 * checked in CallManager, LinphoneManager, XrayManager, ApiClient and the status broadcasts.
 * ShadowVpnBuilder lets Tun2SocksService build a tun without Android's VPN stack. These managers
 * are shared objects, so tearDown logs out, destroys the core, idles the call, stops Xray, drops
 * the proxy and destroys ShadowsocksHelper before closing the backend, keeping their state out of
 * the next test.
 */
package com.example.microsmart

import android.app.Application
import android.app.Service
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.microsmart.service.Tun2SocksService
import com.example.microsmart.service.XrayService
import com.example.microsmart.utils.ShadowsocksHelper
import com.example.microsmart.utils.XrayConfigStorage
import com.example.microsmart.utils.XrayManager
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.net.Proxy
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.RegistrationState
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Android's VPN system is not in Robolectric (the builder parses addresses with Android-only
 * calls): the builder takes any address, and establish hands out a plain file as the tun.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * The builder being shadowed; each overridden method returns it, so chained builder calls keep
     * working.
     */
    @RealObject private lateinit var builder: VpnService.Builder
    @Implementation fun addAddress(address: String, prefixLength: Int) = builder
    @Implementation fun addRoute(address: String, prefixLength: Int) = builder
    @Implementation fun addDnsServer(address: String) = builder

    /**
     * Every establish opens a fresh temp file read-write, so each tunnel start gets its own
     * descriptor.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}

/** The services jobs: SIP and call pushes (VoipService), both tunnel modes, the billing heartbeat. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ServicesTest {
    private lateinit var backend: TestBackend
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        backend = TestBackend.start()
        ShadowsocksHelper.init(app)
    }

    @After
    fun tearDown() {
        LinphoneManager.logout()
        LinphoneManager.destroyCore()
        CallManager.setCallIdle()
        XrayManager.stopXray()
        ApiClient.setProxy(false)
        ShadowsocksHelper.destroy(app)
        backend.close()
    }

    /** Idles the main looper (moving its clock by [step]) until [done] holds. */
    private fun waitFor(what: String, step: Duration = Duration.ZERO, done: () -> Boolean) {
        // A 15-second wall-clock limit: the loop fails with the description instead of hanging.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // With the zero step only tasks already due run; a larger step moves the looper clock,
            // so delayed posts such as a heartbeat a minute out can fire.
            shadowOf(Looper.getMainLooper()).idleFor(step)
            // The short sleep gives background threads time to post work between idles.
            Thread.sleep(10)
        }
    }

    /** Runs the service the app last started, with the intent it was started with. */
    private fun <T : Service> runStarted(cls: Class<T>): ServiceController<T> {
        // Takes the next intent off the queue, so each call consumes one start; the class check
        // catches a start of the wrong service.
        val intent = shadowOf(app).nextStartedService
        assertEquals(cls.name, intent.component?.className)
        // Runs onCreate, then onStartCommand with flags 0 and startId 1, as for a first start.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1)
    }

    /**
     * Every push builds and creates a fresh messaging service and feeds it a RemoteMessage made
     * from the key-value pairs.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(mapOf(*data)))

    /**
     * All status broadcasts sent so far, oldest first, so last() is the newest.
     */
    private fun statuses() = shadowOf(app).broadcastIntents
        .filter { it.action == Tun2SocksService.ACTION_STATUS }.map { it.getStringExtra(Tun2SocksService.EXTRA_STATUS) }

    @Test
    fun incomingCallPushRingsAndSignsInWithSavedCredentials() {
        backend.signIn("Анна")
        push("type" to "incoming_call", "call_id" to "42", "caller_name" to "Борис")
        // Running the service the push started must raise a foreground notification and lead to
        // SIP registration for the account signed in above.
        val service = runStarted(VoipService::class.java).get()

        val info = CallManager.callInfo.value
        assertEquals(CallScreenState.INCOMING, info.state)
        assertEquals("42", info.callId)
        // No caller number in the push: the call is filed under the name.
        assertEquals("Борис", info.originalCallerNumber)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertFalse(shadowOf(service).isForegroundStopped)
        // Registration completes asynchronously, so the looper is pumped until the state reaches
        // Ok.
        waitFor("SIP registration") { LinphoneManager.registrationState.value == RegistrationState.Ok }
    }

    @Test
    fun remoteHangupOfTheRingingCallLogsAMissedCall() {
        backend.signIn("Анна")
        push("type" to "incoming_call", "call_id" to "7", "caller_name" to "Борис", "caller_number" to "70000009")
        val controller = runStarted(VoipService::class.java)

        // A hang-up for another call leaves this one ringing.
        push("type" to "call_cancelled", "call_id" to "8")
        // The cancel push starts VoipService again; its intent is delivered to the same instance
        // as a second start.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertEquals(CallScreenState.INCOMING, CallManager.callInfo.value.state)

        push("type" to "call_cancelled", "call_id" to "7")
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        assertEquals(CallScreenState.IDLE, CallManager.callInfo.value.state)
        val dao = AppDatabase.getDatabase(app).historyEventDao()
        // The history write does not finish on the test thread, so the DAO is polled until an
        // event for the caller's number appears.
        waitFor("missed call in history") { runBlocking { dao.getLastEventForContact("70000009") } != null }
        // single() also proves that exactly one event was logged for the number.
        assertEquals(EventType.MISSED_CALL, runBlocking { dao.getEventsForContact("70000009").first() }.single().eventType)
        waitFor("notification removed") { shadowOf(controller.get()).isForegroundStopped }
    }

    /**
     * Shared by both tunnel modes: the stored mode decides which service startVpn launches, given
     * here as cls.
     */
    private fun <T : Service> startAndStop(mode: String, cls: Class<T>) {
        backend.signIn()
        XrayConfigStorage.setTunnelMode(app, mode)
        ShadowsocksHelper.startVpn(app)
        val controller = runStarted(cls)
        waitFor("CONNECTED") { ShadowsocksHelper.status.value == "CONNECTED" }
        assertTrue(XrayManager.isXrayRunning)
        // Tun2SocksService must be running exactly when cls is Tun2SocksService, that is, only in
        // whole_phone mode.
        assertEquals(cls == Tun2SocksService::class.java, Tun2SocksService.isRunning())
        // The app's own traffic goes through Xray's SOCKS port.
        assertEquals(Proxy.Type.SOCKS, ApiClient.okHttpClient.proxy?.type())

        ShadowsocksHelper.stopVpn(app)
        // The stop goes to both services, the tun one first, as ShadowsocksHelper sends it.
        repeat(2) {
            val stop = shadowOf(app).nextStartedService
            // The stop meant for the service already running goes to its controller; the other
            // service gets a fresh instance started with the stop intent.
            if (stop.component?.className == cls.name) controller.withIntent(stop).startCommand(0, 2)
            else Robolectric.buildService(Class.forName(stop.component!!.className) as Class<Service>, stop).create().startCommand(0, 1)
        }
        // Lets posted teardown work finish before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(XrayManager.isXrayRunning)
        assertFalse(Tun2SocksService.isRunning())
        assertNull(ApiClient.okHttpClient.proxy)
        // Stopping also clears the enabled flag in storage.
        assertFalse(XrayConfigStorage.isEnabled(app))
        assertEquals("DISCONNECTED", statuses().last())
    }

    @Test
    fun chatlineOnlyModeRunsXrayAsAProxy() = startAndStop("chatline_only", XrayService::class.java)

    @Test
    fun wholePhoneModeRunsTheTunnel() = startAndStop("whole_phone", Tun2SocksService::class.java)

    @Test
    fun aTunnelDestroyedWithoutAStopIsReleased() {
        backend.signIn()
        XrayConfigStorage.setTunnelMode(app, "whole_phone")
        ShadowsocksHelper.startVpn(app)
        val controller = runStarted(Tun2SocksService::class.java)
        waitFor("CONNECTED") { ShadowsocksHelper.status.value == "CONNECTED" }
        // The system ends the service, as when the VPN is revoked
        controller.destroy()
        assertFalse(Tun2SocksService.isRunning())
        assertFalse(XrayManager.isXrayRunning)
        assertEquals("DISCONNECTED", statuses().last())
    }

    @Test
    fun unpaidHeartbeatStopsTheTunnelWithInsufficientFunds() {
        backend.signIn()
        XrayConfigStorage.setTunnelMode(app, "whole_phone")
        ShadowsocksHelper.startVpn(app)
        runStarted(Tun2SocksService::class.java)
        waitFor("CONNECTED") { ShadowsocksHelper.status.value == "CONNECTED" }
        // The first heartbeat goes out a minute after the tunnel came up.
        waitFor("tunnel stopped", Duration.ofSeconds(61)) { !Tun2SocksService.isRunning() }
        // INSUFFICIENT_FUNDS must come immediately before the final DISCONNECTED.
        assertEquals(listOf("INSUFFICIENT_FUNDS", "DISCONNECTED"), statuses().takeLast(2))
    }
}
