package com.example.microsmart.utils

import android.content.Context
import android.net.Uri
import android.util.Log

import kotlin.text.toIntOrNull

object VlessParser {
    private const val TAG = "VlessParser"

    /**
     * Holds one parsed link; transport defaults to tcp and security to reality when not given.
     */
    data class VlessConfig(
        val uuid: String,
        val address: String,
        val port: Int,
        val type: String = "tcp",
        val security: String = "reality",
        val sni: String = "",
        val pbk: String = "",
        val sid: String = "",
        val spx: String = "",
        val flow: String = ""
    )

    /**
     * Returns false for a wrong scheme, a missing '@' or ':', or any exception; nothing is saved
     * in those cases.
     */
    fun parseAndSave(context: Context, vlessLink: String): Boolean {
        try {
            if (!vlessLink.startsWith("vless://")) {
                Log.e(TAG, "Invalid scheme: $vlessLink")
                return false
            }

            val withoutScheme = vlessLink.substring(8)
            val atIndex = withoutScheme.indexOf("@")
            if (atIndex == -1) return false

            val uuid = withoutScheme.substring(0, atIndex)
            val remainder = withoutScheme.substring(atIndex + 1)

            val queryIndex = remainder.indexOf("?")
            val hostPort: String
            val queryString: String?

            if (queryIndex != -1) {
                hostPort = remainder.substring(0, queryIndex)
                val hashIndex = remainder.indexOf("#")
                // A '#' only ends the query when it follows the '?': "id@h:443?sni=x#tag" gives
                // query "sni=x".
                queryString = if (hashIndex != -1 && hashIndex > queryIndex) {
                    remainder.substring(queryIndex + 1, hashIndex)
                } else {
                    remainder.substring(queryIndex + 1)
                }
            } else {
                val hashIndex = remainder.indexOf("#")
                hostPort = if (hashIndex != -1) {
                    remainder.substring(0, hashIndex)
                } else {
                    remainder
                }
                queryString = null
            }

            // Splitting at the last colon keeps colons inside the address: "[::1]:8443" gives
            // address "[::1]" and port 8443.
            val colonIndex = hostPort.lastIndexOf(":")
            if (colonIndex == -1) return false

            val address = hostPort.substring(0, colonIndex)
            val portStr = hostPort.substring(colonIndex + 1)
            // An empty or non-numeric port, as in "host:", becomes 443.
            val port = portStr.toIntOrNull() ?: 443

            var sni = ""
            var pbk = ""
            var sid = ""
            var spx = ""
            var flow = ""

            if (queryString != null) {
                // Use Uri strictly for the query string
                val uri = Uri.parse("dummy://host?$queryString")
                sni = uri.getQueryParameter("sni") ?: ""
                pbk = uri.getQueryParameter("pbk") ?: ""
                sid = uri.getQueryParameter("sid") ?: ""
                spx = uri.getQueryParameter("spx") ?: ""
                flow = uri.getQueryParameter("flow") ?: ""
            }

            // The UUID is the client's credential, so it is not written to the log
            Log.d(TAG, "Parsed VLESS: ***@$address:$port, SNI=$sni, PBK=$pbk, SID=$sid, SPX=$spx, Flow=$flow")

            XrayConfigStorage.saveVlessConfig(context, address, port, uuid, flow, sni, pbk, sid, spx)

            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse VLESS link", e)
            return false
        }
    }
}
