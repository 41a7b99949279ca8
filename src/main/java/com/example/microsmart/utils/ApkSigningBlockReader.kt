/*
 * Reads a text value from the APK Signing Block of the app's own installed APK. readReferralCode
 * finds the ZIP End of Central Directory record and follows its central-directory offset back to
 * the signing block. It then checks the magic and that the leading and trailing sizes match, and
 * walks the ID-value pairs looking for one ID. Each failure is logged and returns null instead of
 * throwing.
 */
package com.example.microsmart.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

object ApkSigningBlockReader {
    private const val TAG = "ApkSigningBlockReader"
    private const val REFERRAL_BLOCK_ID = 0x52454653
    private const val MAGIC = "APK Sig Block 42"

    fun readReferralCode(context: Context): String? {
        val apkPath = context.packageCodePath
        val file = File(apkPath)
        if (!file.exists()) {
            Log.d(TAG, "APK file not found at: $apkPath")
            return null
        }

        var raf: RandomAccessFile? = null
        return try {
            raf = RandomAccessFile(file, "r")
            val fileLength = raf.length()
            
            if (fileLength < 22) return null

            // Scan backwards over the last 1 KiB for the End of Central Directory record
            val maxSearch = 1024L
            val start = Math.max(0L, fileLength - maxSearch)
            var eocdOffset = -1L
            
            // An EOCD record is at least 22 bytes, so the scan starts there; a 10,000-byte file is
            // scanned from offset 9,978 down to 8,976.
            for (i in (fileLength - 22) downTo start) {
                raf.seek(i)
                val sig = raf.readInt()
                if (sig == 0x504b0506 || Integer.reverseBytes(sig) == 0x06054b50) {
                    eocdOffset = i
                    break
                }
            }

            if (eocdOffset == -1L) {
                Log.d(TAG, "EOCD marker not found.")
                return null
            }

            // Central directory offset, stored little-endian in the EOCD record
            raf.seek(eocdOffset + 16)
            // The EOCD holds this uint32 at offset 16, and it is reversed because readInt reads
            // big-endian.
            val cdOffset = Integer.toUnsignedLong(Integer.reverseBytes(raf.readInt()))

            // 24 bytes are needed for the trailing 8-byte size and the 16-byte magic.
            if (cdOffset < 24) return null
            
            // The signing block ends right before the central directory with its magic
            raf.seek(cdOffset - 16)
            val magicBytes = ByteArray(16)
            raf.readFully(magicBytes)
            if (String(magicBytes) != MAGIC) {
                Log.d(TAG, "APK Signing Block magic not found.")
                return null
            }

            // Block size is stored both at the start and at the end of the block
            raf.seek(cdOffset - 24)
            // The size excludes its own leading 8-byte field, so the block starts at cdOffset -
            // blockSize - 8.
            val blockSize = java.lang.Long.reverseBytes(raf.readLong())
            
            raf.seek(cdOffset - blockSize - 8)
            val leadingBlockSize = java.lang.Long.reverseBytes(raf.readLong())
            
            if (blockSize != leadingBlockSize) {
                Log.d(TAG, "Block size mismatch.")
                return null
            }

            // The pairs are the block minus the trailing size and the magic, so a blockSize of
            // 4,096 gives 4,072 bytes.
            val blockData = ByteArray((blockSize - 24).toInt())
            raf.readFully(blockData)
            
            // Walk the ID-value pairs: uint64 length, uint32 id, then the value
            val buffer = ByteBuffer.wrap(blockData).order(ByteOrder.LITTLE_ENDIAN)
            while (buffer.remaining() >= 12) {
                val pairSize = buffer.getLong()
                val id = buffer.getInt()
                // The pair length counts the 4-byte ID, so a pairSize of 12 leaves an 8-byte
                // value.
                val dataSize = (pairSize - 4).toInt()
                
                // A negative or oversized length stops the walk instead of reading past the
                // buffer.
                if (dataSize < 0 || dataSize > buffer.remaining()) break
                
                if (id == REFERRAL_BLOCK_ID) {
                    val data = ByteArray(dataSize)
                    buffer.get(data)
                    val code = String(data).trim()
                    Log.d(TAG, "Found referral code in APK Signing Block: $code")
                    return code
                }
                
                buffer.position(buffer.position() + dataSize)
            }
            // No pair carried the ID.
            null
        } catch (e: Exception) {
            Log.e(TAG, "Error reading signing block", e)
            null
        } finally {
            try { raf?.close() } catch (e: Exception) {}
        }
    }
}
