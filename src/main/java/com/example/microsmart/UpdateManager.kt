/*
 * Checks a server for a higher version code, offers the update in a dialog, downloads the APK into
 * app-private storage, checks it, and hands it to the system installer. Control runs from
 * checkForUpdates to showUpdateDialog on the main looper, then to startDownload on an IO
 * coroutine, then back to the main thread for installApk. startDownload and installApk share only
 * the fixed file name inside filesDir. Failures are logged, and after the download starts they are
 * also shown as toasts.
 */
package com.example.microsmart

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

class UpdateManager(private val context: Context) {

    companion object {
        const val TAG = "UpdateManager"
    }

    /**
     * Does nothing if the server returns null or a version code that isn't higher. Any exception
     * is only logged, so the caller never sees a failure.
     */
    suspend fun checkForUpdates(currentVersionCode: Int) {
        try {
            val latestVersion = ApiClient.getLatestVersion()
            if (latestVersion != null) {
                Log.d(TAG, "Current Version: $currentVersionCode, Server Version: ${latestVersion.versionCode}")
                if (latestVersion.versionCode > currentVersionCode) {
                    // Example: with an installed code of 41, server code 42 and a null
                    // versionName, the dialog shows "v42". Equal codes show no dialog.
                    showUpdateDialog(latestVersion.url, latestVersion.versionName ?: latestVersion.versionCode.toString(), latestVersion.force)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check for updates", e)
        }
    }

    private fun showUpdateDialog(downloadUrl: String, versionString: String, isForce: Boolean) {
        // Posting to the main looper lets checkForUpdates run on any dispatcher, because the
        // dialog must be built on the UI thread.
        Handler(Looper.getMainLooper()).post {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Доступно обновление")
            builder.setMessage("Вышла новая версия приложения (v$versionString). Рекомендуем обновить для стабильной работы.")
            
            builder.setPositiveButton("Обновить") { _, _ ->
                startDownload(downloadUrl)
            }

            // A forced update has no "later" button and cannot be dismissed with back, so the
            // update button is the only way out.
            if (!isForce) {
                builder.setNegativeButton("Позже", null)
            } else {
                builder.setCancelable(false)
            }
            
            builder.show()
        }
    }

    private fun startDownload(url: String) {
        Toast.makeText(context, "Начинаем загрузку обновления...", Toast.LENGTH_SHORT).show()
        
        val fileName = "microsmart_update.apk"
        // Any leftover file from an earlier attempt is deleted first, so that stale file is never
        // checked or installed.
        val file = File(context.filesDir, fileName)
        if (file.exists()) {
            file.delete()
        }

        // This scope is not tied to any lifecycle, so the download keeps running after the dialog
        // closes. The blocking execute call belongs on IO.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder().url(url).build()
                val response = ApiClient.okHttpClient.newCall(request).execute()
                
                // A non-2xx status aborts the download, and the catch below reports it.
                if (!response.isSuccessful) {
                    response.close()
                    throw Exception("Ошибка загрузки: кодировка ответа ${response.code}")
                }
                
                val body = response.body ?: throw Exception("Пустой ответ от сервера")
                
                // Both streams close even if the copy throws partway.
                body.byteStream().use { input ->
                    FileOutputStream(file).use { output ->
                        input.copyTo(output)
                    }
                }


                // Any download under 10240 bytes is rejected, for example a 5000-byte page.
                if (file.length() < 10240) {
                    throw Exception("Файл слишком мал (${file.length()} байт). Вероятно, по ссылке отдается HTML-страница, а не APK.")
                }

                // An APK is a ZIP archive, so it must start with "PK"
                val magicBytes = ByteArray(2)
                file.inputStream().use { it.read(magicBytes) }
                if (magicBytes[0].toInt() != 0x50 || magicBytes[1].toInt() != 0x4B) {
                    throw Exception("Скачанный файл не является APK. Вероятно, ссылка ведет на веб-страницу или файлообменник, а не на прямую загрузку.")
                }

                // The package must be this application; the system installer then requires
                // the update to be signed with the same certificate as the installed app
                val archiveInfo = context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
                // getPackageArchiveInfo returns null when the file can't be parsed as a package. A
                // file with a different package name is also deleted here.
                if (archiveInfo == null || archiveInfo.packageName != context.packageName) {
                    file.delete()
                    throw Exception("Скачанный файл не является обновлением этого приложения.")
                }

                // installApk starts an activity and may show a toast, so it runs on Main.
                withContext(Dispatchers.Main) {
                    installApk(fileName)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Ошибка при загрузке обновления: ${e.message}", e)
                // Every failure in the download chain ends here, and the toast is shown on the
                // main thread.
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Ошибка обновления: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Expects startDownload to have written the file under this name in filesDir. If it is
     * missing, the method only logs.
     */
    private fun installApk(fileName: String) {
        try {
            val file = File(context.filesDir, fileName)
            if (!file.exists()) {
                Log.e(TAG, "Update file not found: ${file.absolutePath}")
                return
            }
            
            val intent = Intent(Intent.ACTION_VIEW)
            // getUriForFile throws if this authority or the file's directory isn't configured for
            // the provider. The catch below handles that.
            val uri: Uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".provider",
                file
            )
            
            // The read grant lets the installer open the content URI, since the file itself is
            // private to this app.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is required when context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Install failed", e)
            Toast.makeText(context, "Ошибка установки: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
