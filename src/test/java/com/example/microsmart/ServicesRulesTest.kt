/*
 * Checks two storage rules with Robolectric's application context. A VLESS link is parsed into
 * XrayConfigStorage field by field and rebuilt for display. A referral code is read from an
 * ID-value pair inside a synthetic APK signing block. The VLESS test parses, reads back, re-parses
 * and clears in that order on one context's stored settings, so each step sees the state the
 * previous one left. The APK test builds byte images with little-endian helpers and hands each to
 * the reader through a ContextWrapper whose package code path points at a temp file.
 */
package com.example.microsmart

import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.microsmart.utils.ApkSigningBlockReader
import com.example.microsmart.utils.VlessParser
import com.example.microsmart.utils.XrayConfigStorage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The rules the VPN and registration jobs rest on: the VLESS link and the APK's referral block. */
@RunWith(AndroidJUnit4::class)
class ServicesRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    // The write wakes Compose's snapshot apply on the main looper: it runs here, so that no later test
    // inherits a dispatch that the looper reset dropped (its UI tests would never go idle)
    private fun shownLink(): String = mutableStateOf("").also {
        updateVlessDisplayString(context, it)
        shadowOf(Looper.getMainLooper()).idle()
    }.value

    @Test
    fun vlessLinkIsStoredFieldByFieldAndShownBackOnTheAccountScreen() {
        val link = "vless://0b6a7c1e-uuid@vpn.example.org:8443?type=tcp&encryption=none&security=reality" +
            "&pbk=PubKey_1&fp=chrome&sni=www.example.com&sid=ab12&spx=%2Fpath%3Fq%3D1&flow=xtls-rprx-vision#Example-Reality"
        // A link with any scheme other than vless must make parseAndSave answer false.
        assertFalse(VlessParser.parseAndSave(context, "vmess://x@host:1"))
        // The return value is not checked here; reading the fields back below is what proves the
        // save.
        VlessParser.parseAndSave(context, link)

        // Percent-escapes are decoded on save: spx=%2Fpath%3Fq%3D1 comes back as /path?q=1.
        assertEquals(
            listOf("vpn.example.org", "0b6a7c1e-uuid", "xtls-rprx-vision", "www.example.com", "PubKey_1", "ab12", "/path?q=1"),
            with(XrayConfigStorage) {
                listOf(getAddress(context), getUuid(context), getFlow(context), getSni(context),
                    getPubKey(context), getShortId(context), getSpiderX(context))
            }
        )
        assertEquals(8443, XrayConfigStorage.getPort(context))
        // The string rebuilt from storage must equal the input exactly, so the rebuild's parameter
        // order and encoding match this link's.
        assertEquals(link, shownLink())

        // A link without query or port keeps only what it has; no field of the last link remains.
        VlessParser.parseAndSave(context, "vless://id2@host.example:#Name")
        // An empty port is shown as 443, and type, encryption, security and fp come back at fixed
        // values, while pbk, sni, sid, spx and flow are gone.
        assertEquals("vless://id2@host.example:443?type=tcp&encryption=none&security=reality&fp=chrome#Example-Reality", shownLink())

        // After clearing, the string getters answer the empty string rather than null.
        XrayConfigStorage.clearCustomConfig(context)
        assertEquals("", XrayConfigStorage.getAddress(context))
        assertEquals("", XrayConfigStorage.getUuid(context))
    }

    /**
     * Allocates exactly size bytes in little-endian order, as the signing block format uses, and
     * runs fill on the buffer; any byte fill does not write stays zero.
     */
    private fun le(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    /**
     * One ID-value pair: an 8-byte length that counts the 4-byte ID plus the value, then the ID
     * and the value. A 40-byte value gives length 44 and a 52-byte pair.
     */
    private fun pair(id: Int, value: ByteArray) = le(12 + value.size) { putLong(4L + value.size); putInt(id); put(value) }

    /** A zip's tail as an APK has it: entries, the signing block, an (empty) central directory, EOCD. */
    private fun apkWith(vararg pairs: ByteArray, magic: String = "APK Sig Block 42"): Context {
        val body = pairs.fold(ByteArray(0)) { a, b -> a + b }
        // The size field counts everything after the leading size: the pairs, the trailing 8-byte
        // size and the 16-byte magic, hence body plus 24.
        val blockSize = body.size + 24L
        val out = ByteArrayOutputStream()
        out.write(ByteArray(64) { 7 }) // stands for the local file entries
        out.write(le(8) { putLong(blockSize) }); out.write(body)
        out.write(le(8) { putLong(blockSize) }); out.write(magic.toByteArray())
        // With no central directory entries, its offset is the end of the signing block, which is
        // where the reader looks for the block's tail.
        val cdOffset = out.size()
        // A 22-byte end-of-central-directory record: the zip EOCD signature, zero disk numbers,
        // entry counts and size, the central directory offset and an empty comment.
        out.write(le(22) { putInt(0x06054b50); putShort(0); putShort(0); putShort(0); putShort(0); putInt(0); putInt(cdOffset); putShort(0) })
        val file = File.createTempFile("app", ".apk").apply { writeBytes(out.toByteArray()) }
        // The reader finds the APK through getPackageCodePath, so only that is overridden.
        return object : ContextWrapper(context) {
            override fun getPackageCodePath() = file.path
        }
    }

    @Test
    fun referralCodeIsReadFromTheApkSigningBlock() {
        val signature = pair(0x7109871a, ByteArray(40) { 1 })
        val referral = pair(0x52454653, "REF-777 \n".toByteArray())
        // Other pairs (the v2 signature) come first and are stepped over; the value is trimmed.
        assertEquals("REF-777", ApkSigningBlockReader.readReferralCode(apkWith(signature, referral)))
        // Without a pair of the referral ID, the walk ends and the result is null.
        assertNull(ApkSigningBlockReader.readReferralCode(apkWith(signature)))
        // A wrong magic means no signing block is recognised, even though the referral pair is
        // present.
        assertNull(ApkSigningBlockReader.readReferralCode(apkWith(referral, magic = "Not a sig block!")))
        // A pair claiming more bytes than the block holds ends the walk.
        assertNull(ApkSigningBlockReader.readReferralCode(apkWith(le(12) { putLong(1000); putInt(0x52454653) })))
    }
}
