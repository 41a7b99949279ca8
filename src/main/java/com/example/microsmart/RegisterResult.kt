/*
 * Pairs a success flag with an optional userId and errorMessage, both null unless given.
 */
package com.example.microsmart

data class RegisterResult(val success: Boolean, val userId: String? = null, val errorMessage: String? = null)
