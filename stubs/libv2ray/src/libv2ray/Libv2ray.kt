// Stand-in for libv2ray (the gomobile binding of the Xray core), which no registry serves.
// Only the members XrayManager calls. A started loop opens the config's SOCKS inbounds (through the
// served java-socks-proxy-server), which connect straight to their targets, so the app's traffic
// still flows while its proxy is on; there is no VLESS outbound and no tun traffic. It reports
// startup() to its handler, and a stopped loop closes the inbounds and reports shutdown(), as the
// real core does.
package libv2ray

import org.bbottema.javasocksproxyserver.SocksServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.ServerSocket
import javax.net.ServerSocketFactory

interface CoreCallbackHandler {
    fun onEmitStatus(code: Long, msg: String?): Long
    fun startup(): Long
    fun shutdown(): Long
}

class CoreController internal constructor(private val handler: CoreCallbackHandler) {
    private val inbounds = mutableListOf<SocksServer>()

    /** Starts the core with a JSON config; returns once it runs, like the real StartLoop. */
    @Synchronized
    fun startLoop(configContent: String, tunFd: Int) {
        if (inbounds.isNotEmpty()) throw IllegalStateException("core is already running")
        val config = JSONObject(configContent) // the real core refuses a config that is not JSON
        val list = config.getJSONArray("inbounds")
        for (i in 0 until list.length()) {
            val inbound = list.getJSONObject(i)
            // Inbounds of other protocols are skipped silently, where the real core opens them
            // too.
            if (inbound.optString("protocol") != "socks") continue
            val listen = InetAddress.getByName(inbound.optString("listen", "127.0.0.1"))
            inbounds += SocksServer(inbound.getInt("port")).setFactory(BoundFactory(listen)).also { it.start() }
        }
        handler.onEmitStatus(0, "Xray stand-in started (tunFd=$tunFd): ${inbounds.size} SOCKS inbound(s), direct out")
        handler.startup()
    }

    @Synchronized
    fun stopLoop() {
        if (inbounds.isEmpty()) return
        inbounds.forEach { it.stop() }
        inbounds.clear()
        handler.shutdown()
    }

    // Binds each inbound to its "listen" address rather than to every interface.
    private class BoundFactory(private val address: InetAddress) : ServerSocketFactory() {
        override fun createServerSocket(port: Int) = ServerSocket(port, 50, address)
        override fun createServerSocket(port: Int, backlog: Int) = ServerSocket(port, backlog, address)
        override fun createServerSocket(port: Int, backlog: Int, ifAddress: InetAddress?) = ServerSocket(port, backlog, address)
    }
}

object Libv2ray {
    /**
     * Both arguments are ignored; the real call prepares the core's environment before a
     * controller starts.
     */
    @JvmStatic
    fun initCoreEnv(envPath: String, key: String) {}

    @JvmStatic
    fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)
}
