/*
 * Tests the update flow. Each test stores a latest version on the stub server that points at bytes
 * uploaded through ApiClient. It then either launches MainActivity, whose start-up check finds
 * that version, or calls UpdateManager.checkForUpdates with a chosen current version code. Results
 * are read from Robolectric's shadows: the latest AlertDialog, the latest Toast, and started
 * activities, where ACTION_VIEW is the hand-off to the installer.
 */
package com.example.microsmart

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The update check, against a latest version the test stores on stubs/server. */
@RunWith(AndroidJUnit4::class)
class UpdateTest {
    private lateinit var backend: TestBackend
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * The empty rule owns no activity; it is used for its waitUntil while ActivityScenario runs
     * MainActivity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        backend = TestBackend.start()
        // The sign-in is needed because the upload in offer() uses endpoints the server answers
        // only with a bearer token.
        backend.signIn()
    }

    @After
    fun tearDown() = backend.close()

    /** This app's own package archive, as the build packs it for Robolectric. */
    private fun ownApk(): ByteArray {
        // The Robolectric test config on the classpath names the packed APK; the !! fails when
        // that config is absent.
        val config = Properties().apply { ClassLoader.getSystemResourceAsStream("com/android/tools/test_config.properties")!!.use(::load) }
        return File(config.getProperty("android_resource_apk")).readBytes()
    }

    /** Puts [bytes] on the server and offers them as version [code]. */
    private fun offer(bytes: ByteArray, code: Int = 2, force: Boolean = false) {
        // A null URL from uploadFile fails the test here.
        val url = runBlocking { ApiClient.uploadFile(bytes, "app.apk", "application/vnd.android.package-archive") }!!
        // The version name follows the code, e.g. code 2 gives "1.2".
        backend.server.setLatestVersion(code, "1.$code", url, force)
    }

    /**
     * Gives the latest dialog shown since the last ShadowAlertDialog.reset(), or null.
     */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    private fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun newerVersionIsDownloadedCheckedAndHandedToTheInstaller() {
        val apk = ownApk()
        offer(apk)
        // MainApp checks for updates on start.
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waits up to 10 s for the prompt raised against the offered code 2.
            compose.waitUntil(10_000) { dialog()?.isShowing == true }
            dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

            val installs = mutableListOf<Intent>()
            // Results are collected across rounds because each startedActivities call drains
            // Robolectric's queue, so an intent seen once is gone the next time.
            TestBackend.waitUntil { installs += startedActivities().filter { it.action == Intent.ACTION_VIEW }; installs.isNotEmpty() }
            val install = installs.single()
            assertEquals("application/vnd.android.package-archive", install.type)
            // The installer gets a content URI under the package name plus ".provider", with read
            // permission granted.
            assertEquals("content://${app.packageName}.provider/files/microsmart_update.apk", install.dataString)
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            assertArrayEquals(apk, File(app.filesDir, "microsmart_update.apk").readBytes())
        }
    }

    @Test
    fun onlyANewerVersionPromptsAndAForcedOneCannotBePutOff() {
        // One byte is enough because nothing is downloaded in this test.
        offer(ByteArray(1), code = 5, force = true)
        // Current code equals the offered one, so no dialog appears: only a strictly higher code
        // prompts.
        runBlocking { UpdateManager(app).checkForUpdates(5) }
        // Runs what the check posted to the main looper before the dialog is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(dialog())

        // Code 4 is below 5, so the forced offer now prompts.
        runBlocking { UpdateManager(app).checkForUpdates(4) }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(dialog()!!.isShowing)
        assertFalse(shadowOf(dialog()).isCancelable)
        assertEquals(View.GONE, dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
    }

    /** Downloads [bytes] as the update: the user is shown [reason] and nothing is installed. */
    private fun assertRejected(bytes: ByteArray, reason: String) {
        // Runs three times in one test, so both shadows are reset to keep the previous round's
        // dialog and toast from answering.
        ShadowAlertDialog.reset()
        ShadowToast.reset()
        offer(bytes)
        // Current code 1 is below offer()'s default code 2.
        runBlocking { UpdateManager(app).checkForUpdates(1) }
        TestBackend.waitUntil { dialog() != null }
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Ошибка обновления") == true }
        assertTrue(startedActivities().none { it.action == Intent.ACTION_VIEW })
        val shown = ShadowToast.getTextOfLatestToast()
        assertTrue(shown, shown.contains(reason))
    }

    @Test
    fun anErrorPageOrAForeignArchiveIsNotInstalled() {
        // The 16-byte page is refused for size, and the message quotes 16.
        assertRejected("<html>404</html>".toByteArray(), "Файл слишком мал (16 байт)")
        // 20 000 bytes pass the size check but are not a zip.
        assertRejected(ByteArray(20_000) { 'x'.code.toByte() }, "не является APK")
        // A zip, but no package of this app: the file goes too.
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.setLevel(0); it.putNextEntry(ZipEntry("data.bin")); it.write(ByteArray(20_000) { n -> n.toByte() }) }
        }.toByteArray()
        // Stored at level 0, the zip stays about 20 000 bytes and passes the size check. It is
        // valid but holds no package.
        assertRejected(zip, "не является обновлением этого приложения")
        // Rejection also deletes the downloaded file.
        assertFalse(File(app.filesDir, "microsmart_update.apk").exists())
    }
}
