/*
 * Runs a repeating main-thread timer that calls LinphoneManager.sendKeepAlive every 30 seconds
 * until stopped. Start and stop share the running flag and handler; the flag blocks a second start
 * and ends the loop.
 */
package com.example.microsmart

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

object SimpleKeepAlive {
    private var isRunning = false
    private var handler: android.os.Handler? = null

    fun startKeepAlive(context: Context) {
        // A second start while running returns early, so only one loop is scheduled.
        if (isRunning) {
            Log.d("MyVoipApp", "SimpleKeepAlive: already running")
            return
        }

        Log.d("MyVoipApp", "SimpleKeepAlive: starting...")

        handler = android.os.Handler(android.os.Looper.getMainLooper())

        // Отправляем keep-alive каждые 30 секунд
        val keepAliveRunnable = object : Runnable {
            override fun run() {
                // Rechecked each tick; after stopKeepAlive the loop ends instead of rescheduling
                // itself.
                if (isRunning) {
                Log.d("MyVoipApp", "SimpleKeepAlive: sending keep-alive")
                LinphoneManager.sendKeepAlive()

                handler?.postDelayed(this, 30000) // 30 секунд = 30000 мс
                Log.d("MyVoipApp", "SimpleKeepAlive: next keep-alive in 30 seconds")
                }
            }
        }

        handler?.postDelayed(keepAliveRunnable, 30000)
        isRunning = true
        Log.d("MyVoipApp", "SimpleKeepAlive: started successfully")
    }

    fun stopKeepAlive() {
        Log.d("MyVoipApp", "SimpleKeepAlive: stopping...")
        isRunning = false
        // Passing null removes every pending callback and message on this handler.
        handler?.removeCallbacksAndMessages(null)
        handler = null
        Log.d("MyVoipApp", "SimpleKeepAlive: stopped successfully")
    }

    fun isActive(): Boolean {
        return isRunning
    }
}
