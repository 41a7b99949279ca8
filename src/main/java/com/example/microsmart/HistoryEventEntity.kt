package com.example.microsmart

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign the key. The DAO treats the highest id as a contact's latest event.
 */
@Entity(tableName = "history_events")
data class HistoryEventEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    
    val contactNumber: String,
    val eventType: EventType,
    val content: String,
    val timestamp: Long,
    val isIncoming: Boolean,
    val isRead: Boolean,
    val isGroup: Boolean = false, // Indicates if this is a group message
    val groupName: String? = null // Group name, if any
)
