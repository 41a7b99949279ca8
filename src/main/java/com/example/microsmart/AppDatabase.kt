/*
 * Room database with four entity tables, three of which get DAOs here. It opens lazily, as a
 * single shared instance per process, using double-checked locking on the companion.
 */
package com.example.microsmart

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Version 1 with no migrations: changing an entity requires a version bump and a migration,
 * otherwise Room refuses to open the file.
 */
@Database(
    entities = [ChatMessageEntity::class, HistoryEventEntity::class, ContactEntity::class, SettingsEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun chatMessageDao(): ChatMessageDao
    abstract fun historyEventDao(): HistoryEventDao
    abstract fun contactDao(): ContactDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /** One database per process, opened on the application context. */
        fun getDatabase(context: Context): AppDatabase = instance ?: synchronized(this) {
            // The second null check inside the lock stops two threads that both passed the first
            // check from building two databases.
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "microsmart.db")
                .build().also { instance = it }
        }
    }
}
