/*
 * Merges stored history events and chat messages into one timeline of ConversationItem values,
 * ordered by timestamp. Contacts supply display names for incoming group messages, with a fallback
 * label built from the sender id. Reaction JSON is decoded for each message, and the numeric
 * edited flag becomes a boolean.
 */
package com.example.microsmart

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

suspend fun conversationHistory(events: List<HistoryEventEntity>, messages: List<ChatMessageEntity>, contacts: List<ContactEntity>): List<ConversationItem> {
    // If two contacts share a number, the later one in the list wins.
    val contactNameMap = contacts.associate { it.number to it.customName }

    // Chat-message events are dropped here because messages are built from the messages list
    // below. Each event's timestamp doubles as its id.
    val uiEvents = events
        .filter { it.eventType != EventType.CHAT_MESSAGE }
        .map { entity ->
            ConversationItem.Call(
                UiConversationEvent(
                    id = entity.timestamp,
                    eventType = entity.eventType,
                    content = entity.content,
                    timestamp = entity.timestamp,
                    isIncoming = entity.isIncoming
                )
            )
        }

    val uiMessages = messages.map { entity ->
        val senderName = if (entity.isGroup && entity.isIncoming) {
            // Only incoming group messages get a sender name, so an unknown sender "42" shows as
            // "Участник 42".
            contactNameMap[entity.senderId] ?: "Участник ${entity.senderId}"
        } else {
            null
        }
        // Reactions are stored as a JSON string; missing or malformed data yields an empty list
        val reactionsList: List<Reaction> = try {
            entity.reactions?.let { jsonString ->
                Json.decodeFromString<List<Reaction>>(jsonString)
            } ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }

        ConversationItem.Message(
            UiChatMessage(
                id = entity.id,
                timestamp = entity.timestamp,
                content = entity.content,
                isIncoming = entity.isIncoming,
                status = entity.status,
                messageType = entity.messageType,
                isGroup = entity.isGroup,
                senderName = senderName,
                replyToContent = entity.replyToContent,
                replyToMessageId = entity.replyToMessageId,
                isForwarded = entity.isForwarded,
                mediaName = entity.mediaName,
                reactions = reactionsList,
                isEdited = entity.isEdited == 1,
            )
        )
    }
    // sortedBy is stable, so when timestamps are equal, calls stay ahead of messages.
    return (uiEvents + uiMessages).sortedBy { it.timestamp }
}
