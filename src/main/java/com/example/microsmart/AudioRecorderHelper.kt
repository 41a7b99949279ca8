/*
 * Wraps MediaRecorder, with one recorder and its output file as the shared state. startRecording
 * first cancels any earlier recording, then sets both fields only after start succeeds.
 * stopRecording releases the recorder but keeps the file for the caller to read. cancelRecording
 * releases whatever is left and deletes the file. The expected order is start, stop, then cancel
 * once the bytes have been used.
 */
package com.example.microsmart

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.io.File

/**
 * Records a voice message from the microphone into an MPEG-4/AAC file in the cache folder (sent as
 * "audio.m4a"). One recording at a time; the file stays until cancelRecording.
 */
class AudioRecorderHelper(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    /**
     * Returns the path of the file being written, or null when the recorder cannot start (no
     * microphone permission, for example).
     */
    fun startRecording(): String? {
        // Starting again stops any active recording and deletes the previous unsent file.
        cancelRecording()
        val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        // Android 12 (API 31) and later take a context in the constructor; older versions use the
        // deprecated no-argument one.
        val newRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        return try {
            // MediaRecorder needs exactly this order: source, format, encoder, file, prepare,
            // start. Any other order throws IllegalStateException, which the catch handles.
            newRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            newRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            newRecorder.setOutputFile(file.absolutePath)
            newRecorder.prepare()
            newRecorder.start()
            recorder = newRecorder
            outputFile = file
            file.absolutePath
        } catch (e: Exception) {
            Log.e("AudioRecorderHelper", "Failed to start recording", e)
            // The fields are still null here because they are assigned only after start, so a
            // failed start leaves no state behind.
            newRecorder.release()
            file.delete()
            null
        }
    }

    /**
     * Finishes the file and keeps it, so the caller can play and send it.
     */
    fun stopRecording() {
        val current = recorder ?: return
        // Cleared before stop, so a second stopRecording returns at once.
        recorder = null
        try {
            current.stop()
        } catch (e: RuntimeException) {
            // stop throws when nothing was captured yet (a very short tap); the file is then unusable.
            Log.e("AudioRecorderHelper", "Failed to stop recording", e)
        } finally {
            // Releases the microphone even when stop threw.
            current.release()
        }
    }

    /**
     * Drops the recording and deletes its file. The send button calls it after reading the bytes,
     * and a second call finds nothing left to do.
     */
    fun cancelRecording() {
        recorder?.let {
            recorder = null
            try { it.stop() } catch (e: RuntimeException) { }
            it.release()
        }
        // Runs even after stopRecording has cleared the recorder, which is how the kept file gets
        // deleted.
        outputFile?.delete()
        outputFile = null
    }
}
