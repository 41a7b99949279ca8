package com.example.microsmart

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatMessageDao {
    @Query("SELECT * FROM messages WHERE contactNumber = :contactNumber ORDER BY timestamp ASC")
    fun getMessagesForContact(contactNumber: String): Flow<List<ChatMessageEntity>>

    /**
     * A row with the same id is overwritten with the new values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<ChatMessageEntity>)

    /**
     * Existing rows with the same id are kept unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertMessagesIgnoreDuplicates(messages: List<ChatMessageEntity>)

    @Query("DELETE FROM messages WHERE contactNumber = :contactNumber")
    suspend fun deleteMessagesForContact(contactNumber: String)

    /**
     * A negative id also removes own PENDING or FAILED rows whose timestamp + 1000000000000 lies
     * within 1000 of the id's absolute value; e.g. id -1000000005000 matches timestamps 4001 to
     * 5999.
     */
    @Query("""
        DELETE FROM messages 
        WHERE id = :id OR (
            status IN ('PENDING', 'FAILED') AND 
            senderId = (SELECT mySenderId FROM settings) AND
            (id = :id OR (:id < 0 AND ABS(ABS(:id) - (timestamp + 1000000000000)) < 1000))
        )
    """)
    suspend fun deleteMessage(id: Long)

    /**
     * This uses the same negative-id match as deleteMessage but without the status or sender
     * filter, so one call can update several rows of that moment.
     */
    @Query("UPDATE messages SET status = :status WHERE id = :messageId OR (:messageId < 0 AND ABS(ABS(:messageId) - (timestamp + 1000000000000)) < 1000)")
    suspend fun updateStatus(messageId: Long, status: String)

    /**
     * This always sets the status to SENT. If newId already exists, the primary key constraint
     * makes the update fail.
     */
    @Query("UPDATE messages SET id = :newId, status = 'SENT' WHERE id = :oldId")
    suspend fun updateMessageId(oldId: Long, newId: Long)

    /**
     * Only rows of the given chat. There is no ORDER BY, so with several matches which row is
     * returned is not defined.
     */
    @Query("SELECT * FROM messages WHERE content = :content AND senderId = :myUserId AND status = 'PENDING' AND contactNumber = :contactNumber LIMIT 1")
    suspend fun findPendingMessage(myUserId: String, content: String, contactNumber: String): ChatMessageEntity?

    @Query("SELECT * FROM messages WHERE id = :messageId LIMIT 1")
    suspend fun getMessageById(messageId: Long): ChatMessageEntity?

    @Query("SELECT * FROM messages WHERE contactNumber = :contactNumber AND (status = 'PENDING' OR status = 'FAILED')")
    suspend fun getFailedMessagesForContact(contactNumber: String): List<ChatMessageEntity>

    @Update
    suspend fun updateMessage(message: ChatMessageEntity)

    /**
     * Only positive ids are removed, and both timestamp bounds are exclusive.
     */
    @Query("DELETE FROM messages WHERE contactNumber = :contactNumber AND id NOT IN (:serverIds) AND id > 0 AND timestamp > :minTimestamp AND timestamp < :threshold")
    suspend fun deleteMissingServerMessages(contactNumber: String, serverIds: List<Long>, minTimestamp: Long, threshold: Long)

    @Query("DELETE FROM messages WHERE contactNumber = :contactNumber AND id > 0 AND timestamp < :threshold")
    suspend fun deleteAllMissingServerMessages(contactNumber: String, threshold: Long)

    @Query("SELECT * FROM messages WHERE contactNumber = :contactNumber AND status != 'READ' AND isIncoming = 1")
    suspend fun getIncomingUnreadMessages(contactNumber: String): List<ChatMessageEntity>

    @Query("UPDATE messages SET status = 'READ' WHERE contactNumber = :contactNumber AND isIncoming = 1 AND status != 'READ'")
    suspend fun markAllMessagesAsRead(contactNumber: String)

    @Query("SELECT * FROM messages WHERE contactNumber = :contactNumber ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLastMessage(contactNumber: String): ChatMessageEntity?

    @Query("SELECT name FROM sqlite_master WHERE type = 'table'")
    fun getTableUpdateTrigger(): Flow<List<String>>
}
