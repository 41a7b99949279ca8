/*
 * Runs an Xray core through libv2ray as a process-wide singleton and keeps a timestamped log that
 * the UI can observe as a StateFlow. startXray claims the running flag under a lock and waits
 * briefly for any earlier core thread to finish. It then picks a local SOCKS port, builds a
 * VLESS/REALITY JSON config from XrayConfigStorage, writes it to the files directory, copies the
 * geo assets and initializes the core environment. After that it runs the core loop on a new
 * thread. stopXray clears the same flag and asks the shared controller to stop its loop, while
 * core callbacks and each step feed addLog.
 */
package com.example.microsmart.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray
import org.json.JSONObject

/**
 * The object implements CoreCallbackHandler itself, so it is passed to newCoreController and
 * receives the core's status, startup and shutdown events.
 */
object XrayManager : CoreCallbackHandler {

    private const val TAG = "XrayManager"
    private const val CONFIG_FILE_NAME = "xray_config.json"
    
    // Core control instances
    private var coreController: CoreController? = null
    /**
     * Set by the core thread before it creates or starts the controller and cleared in its finally
     * block; startXray polls it so a new core does not overlap one still winding down.
     */
    @Volatile
    private var isCoreActive = false

    /**
     * Means a start has been claimed and not yet stopped, not that the core is up; it is written
     * inside synchronized blocks, apart from the reset in the core thread's catch.
     */
    @Volatile
    var isXrayRunning = false
        private set
        
    /**
     * Starts at 10808 and is reassigned on each startXray before the config is built, so readers
     * see the port of the latest start.
     */
    var localSocksPort: Int = 10808
        private set

    private val _xrayLogs = MutableStateFlow<List<String>>(emptyList())
    val xrayLogs: StateFlow<List<String>> = _xrayLogs.asStateFlow()

    /**
     * Binds a server socket on the port and closes it at once; any exception, whether the port is
     * taken or binding is refused, counts as in use.
     */
    private fun isPortInUse(port: Int): Boolean {
        return try {
            ServerSocket(port).use { false }
        } catch (e: Exception) {
            // Port is busy or restricted
            true
        }
    }

    /**
     * Prefers 10808; if that is taken, binding port 0 lets the system pick a free ephemeral port,
     * whose number is returned after the socket closes.
     */
    private fun determineSocksPort(): Int {
        val defaultPort = 10808
        if (!isPortInUse(defaultPort)) {
            return defaultPort
        }

        addLog("Default SOCKS port 10808 is already in use!")
        return try {
            ServerSocket(0).use { socket ->
                socket.localPort
            }
        } catch (e: Exception) {
            // Example: 10808 busy and the port 0 bind throws, so 10808 is returned anyway and the
            // core may fail to listen.
            Log.e(TAG, "Failed to find free port, using fallback 10808", e)
            defaultPort
        }
    }

    fun addLog(log: String) {
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val formattedLog = "[$timestamp] $log"
        // Keeps the last 300 lines plus the new one, so at most 301 entries. A new list is
        // assigned rather than mutated so the StateFlow emits; update retries if another thread
        // logged in between.
        _xrayLogs.update { it.takeLast(300) + formattedLog }
    }

    fun clearLogs() {
        _xrayLogs.value = emptyList()
    }

    /**
     * A tunFd of 0 or less gives a SOCKS-only core; a positive fd also adds a TUN inbound on that
     * descriptor. The method returns once the worker thread is started, so the core's outcome
     * shows only in the log and flags.
     */
    fun startXray(context: Context, tunFd: Int = 0) {
        // Check and set share one lock, so of two concurrent calls only one passes; the other logs
        // and returns.
        synchronized(this) {
            if (isXrayRunning) {
                addLog("Xray is already running. startXray ignored.")
                Log.d(TAG, "Xray is already running. Ignoring start request.")
                return
            }
            isXrayRunning = true
        }

        // Wait for previous instance to cleanly close
        var retries = 0
        // Polls at most 15 times at 200 ms, about 3 seconds in all, for the previous core thread
        // to clear isCoreActive; interruptions are swallowed and polling continues.
        while (isCoreActive && retries < 15) {
            retries++
            addLog("Waiting for previous Xray instance to stop (attempt $retries/15)...")
            Log.d(TAG, "Waiting for previous Xray instance to stop...")
            try {
                Thread.sleep(200)
            } catch (e: InterruptedException) {
                // Ignore
            }
        }
        // After the wait the start goes ahead regardless and only logs a warning.
        if (isCoreActive) {
            addLog("Warning: Starting new Xray instance while previous is still active!")
            Log.w(TAG, "Starting new Xray instance while previous is still active!")
        }

        val filesDir = context.filesDir.absolutePath
        val configFile = File(context.filesDir, CONFIG_FILE_NAME)
        
        // The port has to be chosen before generateConfigJson, which embeds localSocksPort in the
        // SOCKS inbound.
        localSocksPort = determineSocksPort()
        addLog("Selected free SOCKS port: $localSocksPort")
        addLog("Starting Xray (tunFd=$tunFd)...")

        val configJson = generateConfigJson(context, tunFd)
        // writeText replaces any earlier config; the core below is given configJson directly, not
        // this file's path.
        configFile.writeText(configJson)
        Log.d(TAG, "Xray Config written to: ${configFile.absolutePath}")
        addLog("Config generated and saved.")

        // Failures in asset copying or environment setup are logged but do not abort the start;
        // the core thread still launches.
        try {
            addLog("Checking geoip/geosite assets...")
            copyAssets(context)
            addLog("Initializing Core Env...")
            val envKey = "YOUR_XUDP_BASE_KEY"
            // Runs after copyAssets so the geo files are already in filesDir when the core
            // environment is initialized with that directory.
            Libv2ray.initCoreEnv(filesDir, envKey)
            addLog("Core Env initialized successfully.")
        } catch (e: Exception) {
            Log.e(TAG, "InitCoreEnv failed", e)
            addLog("InitCoreEnv Error: ${e.message}")
        }

        Thread {
            try {
                isCoreActive = true
                // The controller is created once, with this object as its callback handler, and
                // reused by every later start.
                if (coreController == null) {
                    coreController = Libv2ray.newCoreController(this)
                }
                Log.d(TAG, "Starting Libv2ray Core via CoreController with tunFd=$tunFd...")
                addLog("Starting Core controller startLoop...")
                coreController?.startLoop(configJson, tunFd)
                // A stopXray that came before the core was up had nothing to stop yet
                if (!isXrayRunning) coreController?.stopLoop()
                addLog("Core startLoop exited.")
            } catch (e: Exception) {
                Log.e(TAG, "Error running Libv2ray", e)
                addLog("Libv2ray Thread Error: ${e.message}")
                // No core runs, so a later startXray must not be ignored
                isXrayRunning = false
            } finally {
                // Cleared whether startLoop returned or threw, which lets a waiting startXray
                // proceed.
                isCoreActive = false
            }
        }.start()
    }

    /**
     * The flag is cleared under the lock before stopLoop is called, so the core thread's check
     * after startLoop also sees a stop that arrived early.
     */
    fun stopXray() {
        synchronized(this) {
            if (!isXrayRunning) {
                addLog("Xray is not running. stopXray ignored.")
                Log.d(TAG, "Xray is not running. Ignoring stop request.")
                return
            }
            isXrayRunning = false
        }

        addLog("Stopping Xray...")
        try {
            // coreController is still null if no core thread has created it yet; then the ?. call
            // is skipped and nothing is stopped here.
            coreController?.stopLoop()
            Log.d(TAG, "Libv2ray stopLoop called")
            addLog("Libv2ray stopLoop called successfully.")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping Libv2ray", e)
            addLog("Stop Xray Error: ${e.message}")
        }
    }

    // CoreCallbackHandler implementation
    override fun onEmitStatus(code: Long, msg: String?): Long {
        // A null message is logged as an empty line; all three callbacks return 0 to the core.
        val text = msg ?: ""
        Log.d(TAG, "Xray Status ($code): $text")
        addLog(text)
        return 0
    }

    override fun startup(): Long {
        Log.d(TAG, "Xray Startup")
        addLog("Xray core startup event emitted.")
        return 0
    }

    override fun shutdown(): Long {
        Log.d(TAG, "Xray Shutdown")
        addLog("Xray core shutdown event emitted.")
        return 0
    }

    /**
     * Overwrites each asset on every start; a failure for one asset is only logged and the next
     * one is still attempted.
     */
    private fun copyAssets(context: Context) {
        val filesDir = context.filesDir
        val assets = listOf("geoip.dat", "geosite.dat")

        for (assetName in assets) {
            val outFile = File(filesDir, assetName)
            try {
                context.assets.open(assetName).use { input ->
                    FileOutputStream(outFile).use { output ->
                        input.copyTo(output)
                    }
                }
                Log.i(TAG, "Copied asset: $assetName (Size: ${outFile.length()} bytes)")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to copy asset: $assetName", e)
            }
        }
    }

    /**
     * Reads the saved server settings and splices them into a JSON template by string
     * interpolation; string values go through JSONObject.quote, while port is inserted unquoted.
     */
    private fun generateConfigJson(context: Context, tunFd: Int): String {
        val address = XrayConfigStorage.getAddress(context)
        val port = XrayConfigStorage.getPort(context)
        val uuid = XrayConfigStorage.getUuid(context)
        val flow = XrayConfigStorage.getFlow(context)
        val sni = XrayConfigStorage.getSni(context)
        val pubKey = XrayConfigStorage.getPubKey(context)
        val shortId = XrayConfigStorage.getShortId(context)
        val spiderX = XrayConfigStorage.getSpiderX(context)

        // The key and its trailing comma appear only when flow is set, so an empty flow leaves no
        // field. Values from the link are quoted as JSON strings.
        val flowString = if (flow.isNotEmpty()) "\"flow\": ${JSONObject.quote(flow)}," else ""

        // SOCKS only, or SOCKS + TUN when a TUN fd is given
        val inbounds = if (tunFd > 0) {
            """
            [
              {
                "tag": "socks-in",
                "port": $localSocksPort,
                "listen": "127.0.0.1",
                "protocol": "socks",
                "settings": { "udp": true }
              },
              {
                "tag": "tun-in",
                "port": 0,
                "protocol": "tun",
                "settings": {
                  "name": "tun0",
                  "mtu": 1360,
                  "gateway": ["26.26.26.1"],
                  "dns": ["8.8.8.8", "1.1.1.1"],
                  "fd": $tunFd
                },
                "sniffing": {
                  "enabled": true,
                  "destOverride": ["http", "tls", "fakedns"]
                }
              }
            ]
            """.trimIndent()
        } else {
            """
            [
              {
                "tag": "socks-in",
                "port": $localSocksPort,
                "listen": "127.0.0.1",
                "protocol": "socks",
                "settings": { "udp": true }
              }
            ]
            """.trimIndent()
        }

        // Example: tunFd 42 yields socks-in plus tun-in with fd 42, and the DNS rule lists both
        // tags; tunFd 0 yields socks-in alone and a rule for it only. Port 53 traffic from those
        // inbounds goes to dns-out; other traffic uses the first outbound, the VLESS one, with mux
        // enabled.
        return """
{
  "log": { "loglevel": "debug" },
  "dns": {
    "servers": [
      "8.8.8.8",
      "1.1.1.1"
    ]
  },
  "inbounds": $inbounds,
  "outbounds": [
    {
      "protocol": "vless",
      "settings": {
          "vnext": [
          {
            "address": ${JSONObject.quote(address)},
            "port": $port,
            "users": [
              {
                "id": ${JSONObject.quote(uuid)}, 
                $flowString 
                "encryption": "none"
              }
            ]
          }
        ]
      },
      "streamSettings": {
        "network": "tcp",
        "security": "reality",
        "realitySettings": {
          "show": false,
          "fingerprint": "chrome",
          "serverName": ${JSONObject.quote(sni)},
          "publicKey": ${JSONObject.quote(pubKey)},
          "shortId": ${JSONObject.quote(shortId)},
          "spiderX": ${JSONObject.quote(spiderX)}
        }
      },
      "mux": {
        "enabled": true,
        "concurrency": 8,
        "xudpConcurrency": 16
      }
    },
    {
      "protocol": "dns",
      "tag": "dns-out"
    }
  ],
  "routing": {
    "domainStrategy": "AsIs",
    "rules": [
      {
        "type": "field",
        "inboundTag": ${if (tunFd > 0) "[\"tun-in\", \"socks-in\"]" else "[\"socks-in\"]"},
        "port": 53,
        "outboundTag": "dns-out"
      }
    ]
  }
}
        """.trimIndent()
    }
}
