/*
 * Downloads a chat image and puts a content URI for a saved copy on the clipboard. The bytes go to
 * a timestamped file under app-specific external storage, which FileProvider exposes. A toast on
 * the main thread then reports success or the caught exception.
 */
package com.example.microsmart

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copyImageToClipboard(message: UiChatMessage, context: Context) {
    try {
        // Content starting with http is used unchanged; anything else is prefixed with the API
        // base URL.
        val url = if (message.content.startsWith("http")) message.content else "${ApiClient.baseUrl}${message.content}"
        val bytes = URL(url).readBytes()
        val imagesDir = File(context.getExternalFilesDir(null), "images").apply { if (!exists()) mkdirs() }
        val file = File(imagesDir, "copied_image_${System.currentTimeMillis()}.jpg").apply { writeBytes(bytes) }
        // The authority must match a provider declared as the package name plus .provider, or this
        // call throws and the failure toast shows.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newUri(context.contentResolver, "Image", uri)
        clipboardManager.setPrimaryClip(clip)
        withContext(Dispatchers.Main) { showCopySuccessToast(context) }
    } catch (e: Exception) {
        Log.e("MyVoipApp", "Copy image failed", e)
        withContext(Dispatchers.Main) { showCopyFailureToast(context, e) }
    }
}
