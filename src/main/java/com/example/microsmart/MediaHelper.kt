/*
 * Turns an image on the clipboard into bytes and a file name that can be sent, and returns null
 * whenever any step fails.
 */
package com.example.microsmart

import android.content.ClipboardManager
import android.content.Context
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap

object MediaHelper {
    private const val TAG = "MediaHelper"

    /** An image taken from the clipboard: its content and the file name it is sent under. */
    class ClipboardImage(val bytes: ByteArray, val name: String)

    /**
     * Reads the image the clipboard's first item points at (a content URI, as
     * copyImageToClipboard puts there). Null when the clip holds no image or it cannot be read.
     */
    fun getImageFromClipboard(context: Context): ClipboardImage? {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip ?: return null
        // The same test as the paste button's colour in ConversationInputContent.
        if (clip.itemCount == 0 || !clip.description.hasMimeType("image/*")) return null
        val uri = clip.getItemAt(0).uri ?: return null
        val resolver = context.contentResolver
        return try {
            // A missing stream returns null from the whole function, not just from the try.
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
            val displayName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
            // Falls back to jpg when no extension is known for the type.
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri)) ?: "jpg"
            // The display name wins; otherwise a name is built from the current millis, such as
            // image_<millis>.png for a PNG.
            ClipboardImage(bytes, displayName ?: "image_${System.currentTimeMillis()}.$extension")
        } catch (e: Exception) {
            // Any failure while reading is logged and turned into null.
            Log.e(TAG, "Failed to read image from clipboard", e)
            null
        }
    }
}
