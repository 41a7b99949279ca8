/*
 * Starts and stops the app's tunnel services and exposes their reported state as a StateFlow of
 * strings. The flow starts at "DISCONNECTED" and changes from three places: VPN_STATUS broadcasts
 * caught by the receiver, stopVpn and setStatus. init must register the receiver before broadcasts
 * reach the flow, and destroy removes it. startVpn picks the service from the stored tunnel mode,
 * while stopVpn sends stop actions to both services.
 */
package com.example.microsmart.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import com.example.microsmart.service.Tun2SocksService
import com.example.microsmart.service.XrayService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ShadowsocksHelper {
    private const val TAG = "ShadowsocksHelper"
    
    private val _status = MutableStateFlow("DISCONNECTED")
    val status: StateFlow<String> = _status.asStateFlow()

    /**
     * A matching broadcast without a status extra sets "UNKNOWN"; intents with other actions are
     * ignored.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.example.microsmart.service.VPN_STATUS") {
                val newStatus = intent.getStringExtra("status") ?: "UNKNOWN"
                _status.value = newStatus
            }
        }
    }

    fun init(context: Context) {
        val filter = IntentFilter("com.example.microsmart.service.VPN_STATUS")
        // From API 33 an export flag is required; RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering this action to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
    }

    fun destroy(context: Context) {
        try {
            context.unregisterReceiver(receiver)
        } catch (e: Exception) {
            // Игнорируем, если не был зарегистрирован
        }
    }

    fun startVpn(context: Context) {
        // 1. Записываем, что подключение включено
        XrayConfigStorage.setEnabled(context, true)
        
        // 2. Проверяем выбранный режим туннеля
        val tunnelMode = XrayConfigStorage.getTunnelMode(context)
        Log.d(TAG, "Starting VPN/Proxy in mode: $tunnelMode")

        val serviceClass: Class<*>
        val action: String

        // Only the exact mode "chatline_only" starts XrayService alone; any other stored mode goes
        // to Tun2SocksService.
        if (tunnelMode == "chatline_only") {
            serviceClass = XrayService::class.java
            action = "com.example.microsmart.service.START_XRAY"
        } else {
            serviceClass = Tun2SocksService::class.java
            action = "com.example.microsmart.service.START_VPN"
        }

        val intent = Intent(context, serviceClass).apply {
            this.action = action
        }

        // From API 26 the service is started as a foreground service, and it must then call
        // startForeground within the system's time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    /**
     * With saveState false the stored enabled flag stays as it was, so only the running services
     * and the in-memory status change.
     */
    fun stopVpn(context: Context, saveState: Boolean = true) {
        // При необходимости сохраняем выключенное состояние
        if (saveState) {
            XrayConfigStorage.setEnabled(context, false)
        }

        // Сразу сбрасываем статус
        _status.value = "DISCONNECTED"
        
        // Останавливаем Tun2Socks
        val tunService = Intent(context, Tun2SocksService::class.java).apply {
            action = "com.example.microsmart.service.STOP_VPN"
        }
        // Stop actions go to both services regardless of tunnel mode, so stopping does not depend
        // on which one startVpn launched.
        context.startService(tunService)

        // Останавливаем XrayService напрямую на случай, если он запущен в прокси-режиме
        val xrayService = Intent(context, XrayService::class.java).apply {
            action = "com.example.microsmart.service.STOP_XRAY"
        }
        context.startService(xrayService)
    }

    /**
     * Overwrites whatever the receiver or stopVpn last set, and a later broadcast overwrites it in
     * turn.
     */
    fun setStatus(newStatus: String) {
        _status.value = newStatus
    }
}
