/*
 * Checks two helpers MainApp relies on: isLoggedIn against the state CredentialsManager saves, and
 * isDarkTheme against a theme setting combined with the system's dark flag.
 */
package com.example.microsmart

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules MainApp rests on: when it counts as logged in, and when the theme is dark. */
@RunWith(AndroidJUnit4::class)
class ShellRulesTest {
    @Test
    fun loggedInNeedsBothTheNumberAndTheToken() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertFalse(isLoggedIn(ctx))
        CredentialsManager.saveCredentials(ctx, "100001", "pw")
        // A saved number and password without a token still counts as logged out.
        assertFalse(isLoggedIn(ctx))
        CredentialsManager.saveToken(ctx, "t")
        assertTrue(isLoggedIn(ctx))
        // Clearing drops the credentials, so the state is logged out again.
        CredentialsManager.clearCredentials(ctx)
        assertFalse(isLoggedIn(ctx))
    }

    @Test
    fun darkFollowsTheSettingAndOnlyOtherwiseTheSystem() {
        for (system in listOf(true, false)) {
            assertTrue(isDarkTheme("dark", system))
            assertFalse(isDarkTheme("light", system))
            // Any setting other than dark and system, sand included, gives a light theme whatever
            // the system flag says.
            assertFalse(isDarkTheme("sand", system))
            assertEquals(system, isDarkTheme("system", system))
        }
    }
}
