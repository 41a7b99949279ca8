/*
 * Answers network questions for the VPN code: whether the active network is a VPN or has internet,
 * which non-VPN network carries traffic, which country the device is in, and whether only one of
 * two probe hosts answers. getPhysicalNetwork feeds getPhysicalCountry and checkNetworkProfile,
 * whose OkHttp clients bind sockets to that network so requests leave outside an active VPN. The
 * country lookup falls from cell data to two GeoIP services to a fixed guess, and checkIfInRussia
 * compares its result with "RU".
 */
package com.example.microsmart.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import android.util.Log
import com.example.microsmart.MyApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object NetworkUtils {

    /**
     * Looks only at the active network's transports; no active network or no capabilities reads as
     * false, not as an error.
     */
    fun isSystemVpnActive(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    /**
     * Reports the declared NET_CAPABILITY_INTERNET of the active network, not a tested connection;
     * when a VPN is active this describes the VPN network.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Returns the first network, in the order allNetworks lists them, that offers internet without
     * a VPN transport.
     */
    fun getPhysicalNetwork(context: Context): Network? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        for (network in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(network)
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return network
            }
        }
        // The fallback may itself be the VPN or null, so callers cannot assume the result bypasses
        // a tunnel.
        return cm.activeNetwork
    }

    /**
     * Lookup order is cell network ISO, then primary GeoIP, then backup GeoIP, then a guess; each
     * later stage runs only when the one before threw or gave no usable code.
     */
    suspend fun getPhysicalCountry(context: Context, physicalNetwork: Network?): String {
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Uppercased so a value such as "de" matches the capital codes the GeoIP stages
            // return.
            val cellCountry = tm.networkCountryIso?.uppercase()
            if (!cellCountry.isNullOrEmpty()) {
                android.util.Log.d("NetworkUtils", "Cell network country: $cellCountry")
                return cellCountry
            }
        } catch (e: Exception) {
            android.util.Log.e("NetworkUtils", "Failed to check cellular country", e)
        }

        // Blocking OkHttp execute calls run on the IO dispatcher so the suspending caller's thread
        // is not held.
        return withContext(Dispatchers.IO) {
            try {
                val builder = OkHttpClient.Builder()
                    .callTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                    .connectTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
                    .dns(TimeoutDns(3000))
                // Binding to the physical network's socket factory sends the request outside a
                // VPN; with null the default route is used.
                if (physicalNetwork != null) {
                    builder.socketFactory(physicalNetwork.socketFactory)
                }
                val client = builder.build()
                val request = Request.Builder().url("https://api.country.is/").build()
                
                val response = client.newCall(request).execute()
                val body = response.body?.string() ?: ""
                android.util.Log.d("NetworkUtils", "Bypassed GeoIP response: $body")
                // Accepts only two capital letters, with optional whitespace around the colon:
                // {"country": "DE"} yields DE, while a lowercase or three-letter value fails the
                // match and falls into the backup branch.
                val countryMatch = Regex("\"country\"\\s*:\\s*\"([A-Z]{2})\"").find(body)
                val detectedCountry = countryMatch?.groupValues?.get(1)
                if (!detectedCountry.isNullOrEmpty()) {
                    return@withContext detectedCountry
                }
                // Thrown on purpose so a missing or malformed code takes the same catch path as a
                // network failure.
                throw Exception("Parsing error or empty country from primary GeoIP")
            } catch (e: Exception) {
                android.util.Log.e("NetworkUtils", "Primary GeoIP (api.country.is) failed: ${e.message}. Trying backup GeoIP...")
                
                try {
                    val backupBuilder = OkHttpClient.Builder()
                        .callTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                        .connectTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
                        .readTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
                        .dns(TimeoutDns(3000))
                    if (physicalNetwork != null) {
                        backupBuilder.socketFactory(physicalNetwork.socketFactory)
                    }
                    val backupClient = backupBuilder.build()
                    val backupRequest = Request.Builder().url("https://ipapi.co/country/").build()
                    val backupResponse = backupClient.newCall(backupRequest).execute()
                    // The backup service answers with a bare code; a body of " de\n" becomes "DE"
                    // after trim and uppercase and passes the two-letter check below.
                    val countryCode = backupResponse.body?.string()?.trim()?.uppercase()
                    
                    if (!countryCode.isNullOrEmpty() && countryCode.length == 2 && countryCode.all { it.isLetter() }) {
                        android.util.Log.d("NetworkUtils", "Backup GeoIP country detected: $countryCode")
                        return@withContext countryCode
                    }
                    throw Exception("Invalid country format from backup GeoIP")
                } catch (e2: Exception) {
                    android.util.Log.e("NetworkUtils", "Backup GeoIP failed: ${e2.message}. Checking internet availability...", e2)
                    // The final guess depends on the active network's declared capability: with
                    // internet reported the result is "RU", otherwise the literal "...", which
                    // never equals "RU" in checkIfInRussia.
                    if (isInternetAvailable(context)) {
                        android.util.Log.d("NetworkUtils", "Internet is available, but GeoIP failed. Assuming RU (likely blocked).")
                        return@withContext "RU"
                    } else {
                        android.util.Log.d("NetworkUtils", "No internet connection available. Returning '...'")
                        return@withContext "..."
                    }
                }
            }
        }
    }

    suspend fun checkIfInRussia(): Boolean {
        // Any exception from reading the application instance is treated like an absent one, which
        // selects the direct check below.
        val application = try {
            MyApplication.instance
        } catch (e: Exception) {
            null
        }
        if (application == null) {
            // Without a Context there is no physical network or cell data, so this path sends one
            // request over the default route.
            return withContext(Dispatchers.IO) {
                try {
                    val builder = OkHttpClient.Builder()
                        .callTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                        .connectTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
                        .readTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
                        .dns(TimeoutDns(3000))
                    val client = builder.build()
                    val request = Request.Builder().url("https://api.country.is/").build()
                    val response = client.newCall(request).execute()
                    val body = response.body?.string() ?: ""
                    // A plain substring test that matches only the exact no-space form
                    // "country":"RU"; a body with spaces around the colon reads as false.
                    return@withContext body.contains("\"country\":\"RU\"")
                } catch (e: Exception) {
                    return@withContext true // Default to RU on error
                }
            }
        }
        // Sent over the physical network, so an active VPN does not report its exit country.
        return getPhysicalCountry(application, getPhysicalNetwork(application)) == "RU"
    }

    // Прямой пробой провайдера по двум маякам через физическую сеть
    suspend fun checkNetworkProfile(context: Context): NetworkProfile {
        // getPhysicalNetwork falls back to the active network, so OFFLINE here means no network
        // was found at all.
        val physicalNetwork = getPhysicalNetwork(context) ?: return NetworkProfile.OFFLINE

        return withContext(Dispatchers.IO) {
            // Redirects are not followed, so a 301 or 302 from a probe host still counts as a
            // reply, with no second request to another host.
            val builder = OkHttpClient.Builder()
                .callTimeout(4, java.util.concurrent.TimeUnit.SECONDS)
                .connectTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
                .followRedirects(false)
                .dns(TimeoutDns(3000))
            builder.socketFactory(physicalNetwork.socketFactory)
            val client = builder.build()

            // 1. Пропинговываем Яндекс напрямую
            var yandexOk = "Unknown"
            try {
                val req = Request.Builder().url("https://yandex.ru/").build()
                // Any HTTP status, even 403 or 500, counts as reachable; use closes the response
                // so the connection is released.
                client.newCall(req).execute().use { yandexOk = "Code ${it.code}" }
            } catch (e: Exception) {
                yandexOk = "Error: ${e.message ?: e.javaClass.simpleName}"
            }
            XrayManager.addLog("Whitelist probe -> yandex.ru direct: $yandexOk")
            android.util.Log.d("NetworkUtils", "Whitelist probe -> yandex.ru direct: $yandexOk")

            // 2. Пропинговываем Гугл напрямую
            var googleOk = "Unknown"
            try {
                val req = Request.Builder().url("https://www.google.com/").build()
                client.newCall(req).execute().use { googleOk = "Code ${it.code}" }
            } catch (e: Exception) {
                googleOk = "Error: ${e.message ?: e.javaClass.simpleName}"
            }
            XrayManager.addLog("Whitelist probe -> google.com direct: $googleOk")
            android.util.Log.d("NetworkUtils", "Whitelist probe -> google.com direct: $googleOk")

            // Only thrown exceptions mark failure, since the probe strings start with "Error:"
            // only in the catch blocks; for example, google timing out while yandex gives Code 200
            // yields WHITELIST_ACTIVE.
            if (!googleOk.startsWith("Error:")) {
                // Гугл доступен напрямую — обычная связь
                NetworkProfile.ONLINE
            } else if (!yandexOk.startsWith("Error:")) {
                // Яндекс пингуется (белый список), а Гугл не пингуется
                NetworkProfile.WHITELIST_ACTIVE
            } else {
                // Не пингуется ни Гугл, ни Яндекс — интернета у провайдера нет
                NetworkProfile.OFFLINE
            }
        }
    }
}
