/*
 * Periodically sends a keep-alive through LinphoneManager using WorkManager: scheduleKeepAlive
 * enqueues a unique periodic job named "keepAliveWork" that runs doWork, and cancelKeepAlive
 * removes it by the same name.
 */
package com.example.microsmart

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class KeepAliveWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
    
    override suspend fun doWork(): Result {
        Log.d("MyVoipApp", "KeepAliveWorker: sending keep-alive")
        
        return try {
            LinphoneManager.sendKeepAlive()
            Log.d("MyVoipApp", "KeepAliveWorker: keep-alive sent successfully")
            Result.success()
        } catch (e: Exception) {
            Log.e("MyVoipApp", "KeepAliveWorker: error sending keep-alive", e)
            // Any exception makes WorkManager retry this run with backoff instead of marking it
            // failed.
            Result.retry()
        }
    }
    
    companion object {
        fun scheduleKeepAlive(context: Context) {
            // 15 minutes is WorkManager's minimum periodic interval.
            val keepAliveRequest = PeriodicWorkRequestBuilder<KeepAliveWorker>(
                15, TimeUnit.MINUTES // Run every 15 minutes
            ).build()
            
            // KEEP leaves an already enqueued job in place, so repeated calls do not restart its
            // schedule.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "keepAliveWork",
                ExistingPeriodicWorkPolicy.KEEP,
                keepAliveRequest
            )
            
            Log.d("MyVoipApp", "KeepAliveWorker: scheduled every 15 minutes")
        }
        
        fun cancelKeepAlive(context: Context) {
            // Must use the same unique name as scheduleKeepAlive to cancel it.
            WorkManager.getInstance(context).cancelUniqueWork("keepAliveWork")
            Log.d("MyVoipApp", "KeepAliveWorker: cancelled")
        }
    }
}
