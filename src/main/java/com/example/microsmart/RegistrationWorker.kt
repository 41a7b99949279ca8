/*
 * A WorkManager CoroutineWorker that calls LinphoneManager.enterForeground and then
 * enterBackground, records the outcome through ConnectionStatusManager, and turns any Exception
 * into Result.failure.
 */
package com.example.microsmart

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class RegistrationWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {

    private val TAG = "RegistrationWorker"

    override suspend fun doWork(): Result {
        Log.i(TAG, "Worker is running: attempting to refresh registration.")
        return try {
            LinphoneManager.enterForeground()
            LinphoneManager.enterBackground()

            // Status true is written only after both Linphone calls return without throwing.
            ConnectionStatusManager.updateStatus(applicationContext, true)
            Log.i(TAG, "Registration refresh task completed successfully.")
            // Сообщаем системе, что задача выполнена успешно
            Result.success()
        } catch (e: Exception) {
            // Если возникла ошибка, меняем статус на "ошибка" и сообщаем системе о неудаче
            ConnectionStatusManager.updateStatus(applicationContext, false)
            Log.e(TAG, "Worker failed to refresh registration", e)
            // Result.failure marks this run as failed without asking WorkManager for a retry.
            Result.failure()
        }
    }
}
