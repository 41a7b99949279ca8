/*
 * A serializable contact holding only a phone number and a name.
 */
package com.example.microsmart

import kotlinx.serialization.Serializable

@Serializable
data class Contact(val number: String, val name: String)
