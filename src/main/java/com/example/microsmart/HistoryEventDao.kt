package com.example.microsmart

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryEventDao {
    // Get latest event for each contact
    @Query("""
        SELECT * FROM history_events 
        WHERE id IN (
            SELECT MAX(id) FROM history_events 
            GROUP BY contactNumber
        )
        ORDER BY timestamp DESC
    """)
    /**
     * The latest event is the highest id per contact, not the newest timestamp. The groups are
     * then ordered newest timestamp first.
     */
    fun getLatestEventForEachContact(): Flow<List<HistoryEventEntity>>

    // Get all events for a specific contact
    @Query("""
        SELECT * FROM history_events
        WHERE contactNumber LIKE 
            CASE 
                WHEN LENGTH(REPLACE(REPLACE(:contactNumber, '+', ''), '@', '')) = 10 
                THEN '%' || REPLACE(REPLACE(:contactNumber, '+', ''), '@', '') || '%'
                ELSE REPLACE(REPLACE(:contactNumber, '+', ''), '@', '')
            END
        ORDER BY timestamp ASC
    """)
    /**
     * The input is stripped of '+' and '@' but stored numbers are not. If ten characters remain,
     * any number containing them matches; for example, "+5551234567" becomes '%5551234567%'.
     * Otherwise the stripped value must equal the stored text. '_' and '%' in the input act as
     * wildcards.
     */
    fun getEventsForContact(contactNumber: String): Flow<List<HistoryEventEntity>>

    // Get last event for a contact
    @Query("""
        SELECT * FROM history_events
        WHERE contactNumber LIKE 
            CASE 
                WHEN LENGTH(REPLACE(REPLACE(:contactNumber, '+', ''), '@', '')) = 10 
                THEN '%' || REPLACE(REPLACE(:contactNumber, '+', ''), '@', '') || '%'
                ELSE REPLACE(REPLACE(:contactNumber, '+', ''), '@', '')
            END
        ORDER BY timestamp DESC LIMIT 1
    """)
    /**
     * Null when the contact has no events.
     */
    suspend fun getLastEventForContact(contactNumber: String): HistoryEventEntity?

    // Insert new history event
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEvent(event: HistoryEventEntity)

    // Mark all messages from a contact as read
    @Query("""
        UPDATE history_events 
        SET isRead = 1 
        WHERE contactNumber LIKE 
            CASE 
                WHEN LENGTH(REPLACE(REPLACE(:contactNumber, '+', ''), '@', '')) = 10 
                THEN '%' || REPLACE(REPLACE(:contactNumber, '+', ''), '@', '') || '%'
                ELSE REPLACE(REPLACE(:contactNumber, '+', ''), '@', '')
            END 
        AND isRead = 0
    """)
    /**
     * This uses the same matching as getEventsForContact, so ten characters mark every containing
     * number as read.
     */
    suspend fun markAllAsRead(contactNumber: String)

    // Mark messages with exactly this contact number as read
    @Query("UPDATE history_events SET isRead = 1 WHERE contactNumber = :number")
    suspend fun markAsRead(number: String)

    // Delete all events for a contact
    @Query("""
        DELETE FROM history_events 
        WHERE contactNumber LIKE 
            CASE 
                WHEN LENGTH(REPLACE(REPLACE(:contactNumber, '+', ''), '@', '')) = 10 
                THEN '%' || REPLACE(REPLACE(:contactNumber, '+', ''), '@', '') || '%'
                ELSE REPLACE(REPLACE(:contactNumber, '+', ''), '@', '')
            END
    """)
    /**
     * With ten characters left, this deletes events for every stored number containing them.
     */
    suspend fun deleteEventsForContact(contactNumber: String)

    // Delete all events
    @Query("DELETE FROM history_events")
    suspend fun deleteAllEvents()
}
