/*
 * A Room table row for a contact, keyed by phone number, with user id and avatar URL defaulting to
 * null.
 */
package com.example.microsmart

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class ContactEntity (
    @PrimaryKey(autoGenerate = false)
    val number : String,
    val customName : String,
    val originalName : String,
    val registeredUserId : String? = null,
    val avatarUrl : String? = null,
)
