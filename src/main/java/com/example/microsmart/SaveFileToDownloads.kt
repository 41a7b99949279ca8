/*
 * Downloads a message's media into the public Downloads folder under a name derived from the
 * message. Success and failure are reported by toasts on the main thread.
 */
package com.example.microsmart

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveFileToDownloads(message: UiChatMessage, context: Context) {
    try {
        val url = if (message.content.startsWith("http")) message.content else "${ApiClient.baseUrl}${message.content}"
        val bytes = URL(url).readBytes()
        // Keep only the last path segment so a remote name cannot leave the Downloads folder
        var fileName = (message.mediaName ?: url.substringAfterLast('/')).substringAfterLast('/')
        // The name is empty when the source ends with a slash, so a timestamped name is used.
        if (fileName.isEmpty()) fileName = "file_${System.currentTimeMillis()}"
        // Without a dot there is no extension: images get .jpg and other types get .bin, so photo
        // becomes photo.jpg.
        if (!fileName.contains(".")) fileName += if (message.messageType == "image") ".jpg" else ".bin"
        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { if (!exists()) mkdirs() }
        // An existing file with the same name is overwritten.
        File(downloadsDir, fileName).writeBytes(bytes)
        withContext(Dispatchers.Main) { showSaveSuccessToast(context, fileName) }
    } catch (e: Exception) {
        Log.e("MyVoipApp", "Save file failed", e)
        withContext(Dispatchers.Main) { showSaveErrorToast(context, e) }
    }
}
