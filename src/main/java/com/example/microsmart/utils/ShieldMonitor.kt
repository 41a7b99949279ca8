/*
 * Keeps three StateFlows for the UI. networkProfile and detectedCountry are set by at most one
 * background check at a time, and tunnelWorking is read off ShadowsocksHelper.status. start
 * registers one default-network callback for the life of the process and runs a check. After that,
 * every gain or loss of the default network asks evaluateShield for another check.
 */
package com.example.microsmart.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Watches the physical network for the "shield": whether the operator limits it to a whitelist
 * (the top banner) and which country it is in (the top-bar badge), both from NetworkUtils' checks
 * over the physical network. Checks run again at every app start and network change.
 */
object ShieldMonitor {
    private const val TAG = "ShieldMonitor"

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, which also hosts the
     * tunnelWorking sharing.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var evaluation: Job? = null
    private var watching = false

    // ONLINE until a probe says otherwise, so no banner shows before the first check.
    private val _networkProfile = MutableStateFlow(NetworkProfile.ONLINE)
    val networkProfile: StateFlow<NetworkProfile> = _networkProfile.asStateFlow()

    // "..." hides the badge until a lookup answers.
    private val _detectedCountry = MutableStateFlow("...")
    val detectedCountry: StateFlow<String> = _detectedCountry.asStateFlow()

    // The tunnel carries traffic once its service reports CONNECTED, not while still CONNECTING.
    private val tunnelWorking = ShadowsocksHelper.status
        .map { it == "CONNECTED" }
        .stateIn(scope, SharingStarted.Eagerly, false)

    fun isTunnelWorking(): StateFlow<Boolean> = tunnelWorking

    fun start(context: Context) {
        val appContext = context.applicationContext
        // Only the first start registers the callback; later calls just run another check.
        if (!watching) {
            watching = true
            val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = evaluateShield(appContext)
                override fun onLost(network: Network) = evaluateShield(appContext)
            })
        }
        evaluateShield(appContext)
    }

    fun evaluateShield(context: Context) {
        val appContext = context.applicationContext
        // A check still running already answers for this moment.
        if (evaluation?.isActive == true) return
        evaluation = scope.launch {
            try {
                // The profile is stored before the country lookup runs; if either step throws, any
                // value not yet replaced keeps its last result.
                _networkProfile.value = NetworkUtils.checkNetworkProfile(appContext)
                _detectedCountry.value = NetworkUtils.getPhysicalCountry(appContext, NetworkUtils.getPhysicalNetwork(appContext))
            } catch (e: Exception) {
                Log.e(TAG, "Shield check failed", e)
            }
        }
    }
}
