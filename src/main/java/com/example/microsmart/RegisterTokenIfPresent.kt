/*
 * Calls ApiClient.registerToken for userNumber only when a non-null token is given.
 */
package com.example.microsmart

suspend fun registerTokenIfPresent(token: String?, userNumber: String) {
    if (token != null) {
        ApiClient.registerToken(userNumber, token)
    }
}
