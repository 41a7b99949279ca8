// Stand-in for libv2ray (the gomobile binding of the Xray core), which no registry serves.
// Only the members XrayManager calls. No tunnel traffic: a started loop reports startup() to its
// handler and a stopped one reports shutdown(), as the real core does.
package libv2ray

interface CoreCallbackHandler {
    fun onEmitStatus(code: Long, msg: String?): Long
    fun startup(): Long
    fun shutdown(): Long
}

class CoreController internal constructor(private val handler: CoreCallbackHandler) {
    @Volatile
    var isRunning = false
        private set

    /** Starts the core with a JSON config; returns once it runs, like the real StartLoop. */
    fun startLoop(configContent: String, tunFd: Int) {
        if (isRunning) throw IllegalStateException("core is already running")
        org.json.JSONObject(configContent) // the real core refuses a config that is not JSON
        isRunning = true
        handler.onEmitStatus(0, "Xray stand-in started (tunFd=$tunFd), no traffic is carried")
        handler.startup()
    }

    fun stopLoop() {
        if (!isRunning) return
        isRunning = false
        handler.shutdown()
    }
}

object Libv2ray {
    /** Environment folder of the last initCoreEnv call (assets such as geoip.dat live there). */
    @Volatile
    var envPath: String? = null
        private set

    @JvmStatic
    fun initCoreEnv(envPath: String, key: String) {
        this.envPath = envPath
    }

    @JvmStatic
    fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)
}
