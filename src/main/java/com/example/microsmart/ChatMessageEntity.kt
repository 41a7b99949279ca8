package com.example.microsmart

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Duplicates are resolved by id alone, and the DAO treats positive ids differently from negative
 * ones.
 */
@Entity(tableName = "messages")
data class ChatMessageEntity(
    @PrimaryKey val id: Long,
    val contactNumber: String, // The other person (or group ID)
    val senderId: String,      // Who actually sent this specific message
    val content: String,
    val timestamp: Long,
    val isIncoming: Boolean,   // True if received from the other device
    val status: String,
    val messageType: String,
    val isGroup: Boolean = false,
    val groupName: String? = null,
    val replyToMessageId: Long? = null,
    val replyToContent: String? = null,
    val isForwarded: Boolean = false,
    val originalSenderName: String? = null,
    val mediaName: String? = null,
    val reactions: String? = null,
    val isEdited: Int = 0
)
