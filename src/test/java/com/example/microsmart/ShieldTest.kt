/*
 * Checks how the signed-in main screen reflects ShieldMonitor's state. The detected country
 * appears as a badge coloured by LinphoneManager's registration state, and a banner is shown only
 * while the network profile is WHITELIST_ACTIVE. Shadowed ConnectivityManager and TelephonyManager
 * services let evaluateShield settle without a network probe. Reflection reaches the monitor's
 * private profile flow and its running job, so the profile can be set directly once the startup
 * check has finished.
 */
package com.example.microsmart

import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.microsmart.utils.NetworkProfile
import com.example.microsmart.utils.ShieldMonitor
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The shield's country badge and whitelist banner on the signed-in main screen. */
@RunWith(AndroidJUnit4::class)
class ShieldTest {
    @get:Rule(order = 0)
    val signedIn = SignedIn()
    private val me get() = signedIn.me

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Reads the rendered text style through the node's GetTextLayoutResult action, which fills the
     * list with exactly one layout.
     */
    private fun colourOf(text: String): Color {
        val layout = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        return layout.single().layoutInput.style.color
    }

    @Test
    fun theDetectedCountryIsShownInTheColourOfSipRegistration() {
        // A Russian cell network and no data network: the shield's check answers without a probe.
        val ctx = rule.activity
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        shadowOf(ctx.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("ru")
        // A check still running from the start is let finish first.
        rule.waitUntil(10_000) { ShieldMonitor.evaluateShield(ctx); ShieldMonitor.detectedCountry.value == "RU" }
        rule.waitUntil { shown("RU") }
        assertEquals(NetworkProfile.OFFLINE, ShieldMonitor.networkProfile.value)
        // Before any SIP login the badge is gray.
        assertEquals(Color.Gray, colourOf("RU"))

        LinphoneManager.createCore(ctx.application)
        LinphoneManager.login(me.number, me.password)
        // A successful registration must change the badge to the registered colour.
        rule.waitUntil { colourOf("RU") == Color(0xFF4CAF50) }

        // A failing registration keeps it orange while it is retried.
        LinphoneManager.core!!.clearAllAuthInfo()
        LinphoneManager.core!!.refreshRegisters()
        rule.waitUntil { colourOf("RU") == Color(0xFFFF9800) }
    }

    @Test
    fun theWhitelistBannerFollowsTheNetworkProfile() {
        val banner = "⚠️ Включены белые списки оператора (сеть ограничена)"
        // Only the probes of yandex.ru and google.com yield WHITELIST_ACTIVE, and no test may
        // reach them, so the profile is published as that check would publish it.
        @Suppress("UNCHECKED_CAST")
        val profile = ShieldMonitor::class.java.getDeclaredField("_networkProfile")
            .apply { isAccessible = true }.get(ShieldMonitor) as MutableStateFlow<NetworkProfile>
        // The check the app ran on start is let finish, so it cannot overwrite the profile.
        val running = ShieldMonitor::class.java.getDeclaredField("evaluation").apply { isAccessible = true }
        // join waits for the job if one is running; a null job means no check is running.
        runBlocking { (running.get(ShieldMonitor) as Job?)?.join() }
        profile.value = NetworkProfile.WHITELIST_ACTIVE
        rule.waitUntil { shown(banner) }
        // Any other profile must hide the banner.
        profile.value = NetworkProfile.OFFLINE
        rule.waitUntil { !shown(banner) }
    }
}
