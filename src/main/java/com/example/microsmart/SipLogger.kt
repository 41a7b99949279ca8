package com.example.microsmart

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SipLogger {
    private const val TAG = "SipLogger"
    private val sdf = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
    @Volatile private var logFile: File? = null
    @Volatile private var appContext: Context? = null
    private const val FILE_NAME = "sip_debug.log"
    private const val MAX_LINES = 200

    fun init(context: Context) {
        appContext = context.applicationContext
        logFile = File(context.getExternalFilesDir(null), FILE_NAME)
        log("=== SipLogger started ===")
    }

    // One caller at a time: the formatter is shared and each call rewrites the whole file
    @Synchronized
    fun log(message: String) {
        val timestamp = sdf.format(Date())
        val line = "$timestamp $message"
        // Всегда пишем в Logcat через WARN
        Log.w("SIPPUSH", ">>> $message")
        // Пишем в файл
        try {
            // Before init, logFile is null and the message reaches Logcat only.
            val file = logFile ?: return
            val lines = if (file.exists()) file.readLines() else emptyList()
            // Обрезаем лог, оставляя место для новой строки в пределах MAX_LINES
            val trimmed = if (lines.size >= MAX_LINES) lines.drop(lines.size - (MAX_LINES - 1)) else lines
            // Rewrites the whole file on each call. With 200 lines already stored, one is dropped,
            // leaving 199 plus the new line.
            FileWriter(file, false).use { writer ->
                trimmed.forEach { writer.write(it + "\n") }
                writer.write(line + "\n")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to write log", e)
        }
    }

    /**
     * Returns placeholder text rather than throwing when the logger is uninitialized or the file
     * is unreadable.
     */
    fun readAll(): String = try { logFile?.readText() ?: "Лог не инициализирован" } catch (e: Exception) { "Ошибка чтения: ${e.message}" }

    fun clear() { logFile?.writeText(""); log("=== Log cleared ===") }
}
