/*
 * Three named network states with no properties or behaviour.
 */
package com.example.microsmart.utils

enum class NetworkProfile {
    ONLINE,
    WHITELIST_ACTIVE,
    OFFLINE
}
