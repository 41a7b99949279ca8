/*
 * Room data-access interface for ContactEntity rows, each keyed by phone number. The Flow queries
 * emit again whenever the table changes, while the suspend queries read once.
 */
package com.example.microsmart

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {

    @Query("select * from ContactEntity")
    fun getAllContactsFlow(): Flow<List<ContactEntity>>

    /**
     * Emits null while no row has this number.
     */
    @Query("select * from ContactEntity where number = :number")
    fun getContactByNumberFlow(number: String): Flow<ContactEntity?>

    @Query("select * from ContactEntity")
    suspend fun getAllContactsList(): List<ContactEntity>

    /**
     * Returns null when no row has this number.
     */
    @Query("select * from ContactEntity where number = :number")
    suspend fun getContactByNumber(number: String): ContactEntity?

    @Insert(onConflict = OnConflictStrategy.Companion.REPLACE)
    suspend fun insertContact(contact: ContactEntity)

    /**
     * Room matches the row to delete by its primary key, the number.
     */
    @Delete
    suspend fun deleteContact(contact: ContactEntity)

    /**
     * Runs the same query as getAllContactsFlow.
     */
    @Query("select * from ContactEntity")
    fun getAllContacts(): Flow<List<ContactEntity>>
}
