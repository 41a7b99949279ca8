/*
 * Singleton holding one nullable push token, shared across the process and null until some caller
 * assigns it.
 */
package com.example.microsmart

object PushTokenHolder {
    var token: String? = null
}
