/*
 * Enumerates exactly two screens, Login and Register, as fixed constants.
 */
package com.example.microsmart

enum class Screen {
    Login,
    Register
}
