/*
 * Checks that a signed-in SIP account keeps re-registering. After login reaches Ok, a listener
 * records every registration state change while the main looper's clock is advanced, so refresh
 * timing can be asserted second by second. VoipService is then created to show that its scheduled
 * workers refresh the registration and record a successful status. Logout must end all refreshing.
 * Teardown logs out and destroys the core before closing the backend.
 */
package com.example.microsmart

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Account
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.RegistrationState
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** SimpleKeepAlive and the two workers keep the SIP registration of a signed-in user fresh. */
@RunWith(AndroidJUnit4::class)
class KeepAliveTest {
    private lateinit var backend: TestBackend
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Filled by the listener added in the test, in the order the states arrive.
     */
    private val states = mutableListOf<RegistrationState>()

    @Before
    fun setUp() {
        backend = TestBackend.start()
    }

    @After
    fun tearDown() {
        LinphoneManager.logout()
        LinphoneManager.destroyCore()
        backend.close()
    }

    /**
     * Advances the main looper's clock by the given seconds and runs the tasks that come due; with
     * 0 it runs only what is already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun sipLoginIsKeptAliveAndTheWorkersRefreshIt() {
        val me = backend.signIn("Анна")
        LinphoneManager.createCore(app)
        LinphoneManager.login(me.number, me.password)
        TestBackend.waitUntil { LinphoneManager.registrationState.value == RegistrationState.Ok }
        assertTrue(SimpleKeepAlive.isActive())
        // Added after the first Ok, so the list holds only later refreshes.
        LinphoneManager.core!!.addListener(object : CoreListenerStub() {
            override fun onAccountRegistrationStateChanged(core: Core, account: Account, state: RegistrationState, message: String) {
                states += state
            }
        })

        // Nothing before 30 s, then a refresh every 30 s.
        idle(29)
        assertEquals(emptyList<RegistrationState>(), states)
        // One more second reaches 30 s and yields the first Progress, Ok pair; another 30 s yields
        // the second, four states in all.
        idle(1)
        idle(30)
        assertEquals(List(2) { listOf(RegistrationState.Progress, RegistrationState.Ok) }.flatten(), states)

        // VoipService schedules both workers; their first runs come at once.
        states.clear()
        Robolectric.buildService(VoipService::class.java).create()
        // One Progress, Ok pair, plus the status flag in the preferences below, show that a worker
        // ran a refresh and recorded its result.
        TestBackend.waitUntil { states.size == 2 && prefs().contains("last_status_success") }
        assertEquals(listOf(RegistrationState.Progress, RegistrationState.Ok), states)
        assertEquals(true, ConnectionStatusManager.isSuccess.value)

        // Logging out stops the keep-alive.
        LinphoneManager.logout()
        // Tasks posted by logout run before the list is cleared, so only later changes are
        // counted.
        idle()
        states.clear()
        // 60 s covers two of the earlier refresh periods, yet no state change arrives.
        idle(60)
        assertFalse(SimpleKeepAlive.isActive())
        assertEquals(emptyList<RegistrationState>(), states)
    }

    /**
     * The preferences file in which a successful connection check is recorded under
     * "last_status_success".
     */
    private fun prefs() = app.getSharedPreferences("connection_status_prefs", Context.MODE_PRIVATE)
}
