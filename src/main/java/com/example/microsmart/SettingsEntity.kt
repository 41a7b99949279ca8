package com.example.microsmart

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The settings table that ChatMessageDao.deleteMessage reads mySenderId from. Nothing writes it,
 * so the subquery is NULL and deleteMessage removes by id alone.
 */
@Entity(tableName = "settings")
data class SettingsEntity(
    @PrimaryKey val id: Int = 0,
    val mySenderId: String? = null
)
