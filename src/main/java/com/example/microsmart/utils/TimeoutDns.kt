package com.example.microsmart.utils

import java.net.InetAddress
import java.net.UnknownHostException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import okhttp3.Dns

class TimeoutDns(val timeoutMs: Long) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        return try {
            runBlocking {
                withTimeout(timeoutMs) {
                    // The blocking lookup can't be cancelled, so it runs outside runBlocking's
                    // children: the timeout frees the caller and the lookup ends on its own
                    GlobalScope.async(Dispatchers.IO) {
                        Dns.SYSTEM.lookup(hostname)
                    }.await()
                }
            }
        } catch (e: Exception) {
            // Any failure, the timeout included, is rethrown as UnknownHostException, the
            // exception OkHttp's Dns contract uses for unresolvable hosts.
            throw UnknownHostException("DNS lookup timeout/failed for $hostname")
        }
    }
}
