package com.example.microsmart.utils

/**
 * Центральная конфигурация сетевых endpoint-ов.
 */
object NetworkConfig {
    const val VPN_IP = "ru.messenger.example"

    /** Текущий основной backend domain для HTTPS/WSS. */
    val API_DOMAIN: String
        get() = "api.messenger.example"

    /**
     * Derived on each read, so changing API_DOMAIN moves both HTTPS and WSS URLs.
     */
    val API_BASE_URL: String
        get() = "https://$API_DOMAIN"

    val WS_BASE_URL: String
        get() = "wss://$API_DOMAIN"
}
