/*
 * Hosts the app's Compose UI and ties its lifecycle to call, VPN and login state. onCreate
 * restores the saved auth token, initializes the VPN helpers, shows toasts for billing failures
 * reported on ShadowsocksHelper.status, reconnects if the VPN was left enabled, stores a pending
 * referral code, then builds the UI with a theme state that settings screens can read and change.
 * onStart and onStop move LinphoneManager between foreground and background. In "whole_phone"
 * mode, onStart and toggleVpnWithPermissionCheck ask Android for VPN consent with request code
 * 1024, and onActivityResult starts the VPN once consent is granted. updateWakeFlags, called on an
 * incoming call from onCreate and onNewIntent, lets the window appear over the lock screen.
 */
package com.example.microsmart

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.example.microsmart.utils.ApkSigningBlockReader
import com.example.microsmart.utils.ShadowsocksHelper
import com.example.microsmart.utils.VpnHelper
import com.example.microsmart.utils.XrayConfigStorage
import com.example.microsmart.ui.theme.LocalThemeSetting
import com.example.microsmart.ui.theme.LocalThemeUpdater
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Если есть входящий вызов, включаем WindowManager-флаги сразу.
        if (CallManager.callInfo.value.state == CallScreenState.INCOMING) {
            // The check runs in onCreate, before any content is set, so an activity launched for a
            // ringing call is allowed over the lock screen from the start.
            updateWakeFlags(true)
        }

        // Restore saved auth token immediately on app start
        val savedToken = CredentialsManager.getAuthToken(this)
        if (savedToken != null) {
            // This runs before setContent, so ApiClient already holds the token when MainApp is
            // first composed.
            ApiClient.currentAuthToken = savedToken
            android.util.Log.d("MyVoipApp", "Auth Token restored immediately on app start.")
        }

        // Инициализация ядра VPN (Eager initialization)
        VpnHelper.init(this)

        // Инициализация VPN-клиента Shadowsocks
        ShadowsocksHelper.init(this)

        // The collector runs in lifecycleScope and stops when the activity is destroyed. Only the
        // two billing statuses produce a toast; every other status is ignored here.
        lifecycleScope.launch {
            ShadowsocksHelper.status.collect { status ->
                if (status == "INSUFFICIENT_FUNDS") {
                    Toast.makeText(
                        this@MainActivity,
                        "Недостаточно Чатлов для включения режима 'Весь телефон'.",
                        Toast.LENGTH_LONG
                    ).show()
                } else if (status == "BILLING_ERROR") {
                    Toast.makeText(
                        this@MainActivity,
                        "Ошибка биллинга при подключении VPN.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        // Автоматическое переподключение, если было включено
        if (XrayConfigStorage.isEnabled(this)) {
            // This reconnect skips the VpnService.prepare check. In whole_phone mode, onStart may
            // still ask for consent afterwards.
            ShadowsocksHelper.startVpn(this)
        }

        // Only read and save the referral code if user is not already registered
        if (CredentialsManager.getUserNumber(this) == null) {
            // The referral code is read only when no user number is stored, so a registered user
            // never gets a new pending code. A null or blank result saves nothing.
            val referralCode = ApkSigningBlockReader.readReferralCode(this)
            if (!referralCode.isNullOrBlank()) {
                CredentialsManager.savePendingReferralCode(this, referralCode)
                android.util.Log.d("MyVoipApp", "Pending referral code found and saved: $referralCode")
            }
        }

        setContent {
            // 1. Стейт темы из хранилища
            var currentTheme by remember { 
                // Storage is read once, when this state is first remembered. Later changes arrive
                // only through the LocalThemeUpdater lambda, which updates this state and saves
                // the value.
                mutableStateOf(CredentialsManager.getTheme(this)) 
            }

            // Для системной темы опрашиваем тёмный режим системы
            if (currentTheme != "light" && currentTheme != "dark") {
                isSystemInDarkTheme()
            }
            
            // 2. Вот тут оборачиваем контент в нашу крутую тему
            com.example.microsmart.ui.theme.MicrosmartTheme(themeSetting = currentTheme) {
                // The settings read the theme here; their choice is saved and applied at once
                CompositionLocalProvider(
                    LocalThemeSetting provides currentTheme,
                    LocalThemeUpdater provides { currentTheme = it; CredentialsManager.saveTheme(this, it) }
                ) {
                
                // 3. А внутрь кладем Surface, чтобы залить фон экрана правильным цветом
                androidx.compose.material3.Surface(
                    modifier = androidx.compose.ui.Modifier.fillMaxSize(),
                    color = androidx.compose.material3.MaterialTheme.colorScheme.background
                ) {
                    // MainApp receives the Application, not this activity.
                    MainApp(application)
                }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with enterBackground in onStop, so LinphoneManager follows the activity's
        // visibility.
        LinphoneManager.enterForeground()
        com.example.microsmart.utils.ShieldMonitor.evaluateShield(this)

        // Если выбран системный режим VPN, проверим, нужно ли запрашивать разрешение Android
        val mode = XrayConfigStorage.getTunnelMode(this)
        // Android's VPN consent is requested on start only in whole_phone mode; other modes never
        // show the prompt here.
        if (mode == "whole_phone") {
            val physNet = com.example.microsmart.utils.NetworkUtils.getPhysicalNetwork(this)
            lifecycleScope.launch {
                // The physical network is captured before launch, and the country lookup runs in
                // the coroutine because it is a suspend call.
                val country = com.example.microsmart.utils.NetworkUtils.getPhysicalCountry(this@MainActivity, physNet)
                // The prompt appears only when the physical network's country is "RU"; any other
                // result, including null, does nothing.
                if (country == "RU") {
                    // Запрашиваем разрешение VPN при любом открытии приложения в том числе при открытии из уведомления
                    val intentPrepare = VpnService.prepare(this@MainActivity)
                    // prepare returns null when the app already has consent. Unlike
                    // toggleVpnWithPermissionCheck, a null result here starts nothing.
                    if (intentPrepare != null) {
                        try {
                            // The request code 1024 must match the check in onActivityResult, or
                            // the granted result never starts the VPN.
                            startActivityForResult(intentPrepare, 1024) // Код запроса (Request Code) для VPN-разрешения
                        } catch (e: Exception) {
                            android.util.Log.e("MainActivity", "Failed to start VPN permission request", e)
                        }
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        LinphoneManager.enterBackground()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls return this newest one instead of
        // the launch intent.
        setIntent(intent)

        // При повторном открытии, если есть входящий вызов,
        // окно снова получает все WindowManager-флаги.
        if (CallManager.callInfo.value.state == CallScreenState.INCOMING) {
            updateWakeFlags(true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // Results for other request codes are ignored. A refusal leaves the VPN off without any
        // message.
        if (requestCode == 1024) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                android.util.Log.d("MainActivity", "VPN Permission granted by user. Starting VPN...")
                ShadowsocksHelper.startVpn(this)
            }
        }
    }

    /**
     * Переключение VPN проверяя разрешения
     */
    fun toggleVpnWithPermissionCheck() {
        // CONNECTING counts as running, so a tap during a connection attempt stops it instead of
        // starting a second one.
        val isRunning = ShadowsocksHelper.status.value == "CONNECTED" || ShadowsocksHelper.status.value == "CONNECTING"
        if (isRunning) {
            ShadowsocksHelper.stopVpn(this)
        } else {
            if (XrayConfigStorage.getTunnelMode(this) == "whole_phone") {
                // Запрашиваем разрешение Android VPN
                val intentPrepare = VpnService.prepare(this)
                // A non-null intent means consent is still missing. In that case the VPN starts
                // later in onActivityResult, and only after RESULT_OK.
                if (intentPrepare != null) {
                    try {
                        startActivityForResult(intentPrepare, 1024)
                    } catch (e: Exception) {
                        android.util.Log.e("MainActivity", "Failed to start VPN permission request", e)
                    }
                } else {
                    ShadowsocksHelper.startVpn(this)
                }
            } else {
                // Остальные режимы запускаются без запроса разрешения VPN
                ShadowsocksHelper.startVpn(this)
            }
        }
    }

    /**
     * Включает или снимает флаги окна для показа поверх экрана блокировки
     * и удержания экрана включённым во время звонка.
     */
    fun updateWakeFlags(isCallActive: Boolean) {
        if (isCallActive) {
            // From API 27 (O_MR1) the activity methods replace the deprecated window flags; older
            // versions set the flags directly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            } else {
                @Suppress("DEPRECATION")
                window.addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
            // KEEP_SCREEN_ON and DISMISS_KEYGUARD are added on every API level, in addition to the
            // version-specific lock-screen handling above.
            window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            )
        } else {
            // This branch mirrors the one above and clears each flag it set, so normal lock-screen
            // and screen-timeout behaviour returns when called with false.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(false)
                setTurnScreenOn(false)
            } else {
                @Suppress("DEPRECATION")
                window.clearFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
            window.clearFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            )
        }
    }

}
