/*
 * Keeps a logout hook whose call has no effect; stopSync returns immediately.
 */
package com.example.microsmart

/**
 * Called at logout before the SIP logout. No background sync loop outlives its screen (each view
 * model polls in its own scope), so there is nothing left to stop here.
 */
object SyncManager {
    fun stopSync() {}
}
