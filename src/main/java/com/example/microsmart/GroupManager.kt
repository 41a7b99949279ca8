/*
 * Stores each group's member list and owner id in the private "group_data" preferences under
 * groupId_members and groupId_owner keys, and the readers return empty results or false until
 * saveGroupData has written that group.
 */
package com.example.microsmart

import android.content.Context

object GroupManager {
    
    // Save group data to SharedPreferences
    fun saveGroupData(context: Context, groupId: String, members: List<String>?, ownerId: String?) {
        val prefs = context.getSharedPreferences("group_data", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        
        // A null argument skips its key, so whatever value was stored before for that group stays
        // in place.
        members?.let {
            editor.putString("${groupId}_members", it.joinToString(","))
        }
        ownerId?.let {
            editor.putString("${groupId}_owner", it)
        }
        
        // apply() writes to disk asynchronously, but the in-memory preferences already show the
        // new values to later reads.
        editor.apply()
    }
    
    // Get group members as a string for display
    fun getGroupMembersString(context: Context, groupId: String, limit: Int = 3): String {
        val prefs = context.getSharedPreferences("group_data", Context.MODE_PRIVATE)
        val membersString = prefs.getString("${groupId}_members", "") ?: ""
        
        if (membersString.isEmpty()) return ""
        
        val members = membersString.split(",")
        // For example, "a,b,c,d" with limit 3 gives "a, b, c, ...", while a list at or under the
        // limit comes back as the stored comma string, unchanged.
        return if (members.size <= limit) {
            membersString
        } else {
            "${members.take(limit).joinToString(", ")}, ..."
        }
    }
    
    // Get group members as a list
    fun getGroupMembersList(context: Context, groupId: String): List<String> {
        val prefs = context.getSharedPreferences("group_data", Context.MODE_PRIVATE)
        val membersString = prefs.getString("${groupId}_members", "") ?: ""
        
        return if (membersString.isEmpty()) {
            emptyList()
        } else {
            membersString.split(",")
        }
    }
    
    // Check if user is group owner
    fun isGroupOwner(context: Context, groupId: String, userId: String): Boolean {
        val prefs = context.getSharedPreferences("group_data", Context.MODE_PRIVATE)
        val ownerId = prefs.getString("${groupId}_owner", "")
        // Exact string match against the owner id stored by saveGroupData.
        return ownerId == userId
    }
}
