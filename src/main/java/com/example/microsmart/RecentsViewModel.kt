/*
 * A view model for the recents screen. It pulls contacts, groups and recent chats from the server
 * into local Room tables, and exposes a live recents list built from those tables. syncGroups runs
 * three independent try blocks in order on the IO dispatcher: contacts, then groups, then recent
 * chats. A failure in one step is logged and the later steps still run. recentEvents merges
 * history events with contact names and avatars. For chat entries it swaps in the newest cached
 * message, so it updates whenever the sync writes to those tables.
 */
package com.example.microsmart

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The three DAOs are the only storage the class touches. The application is used for credentials,
 * group data and the database's invalidation tracker.
 */
class RecentsViewModel(
    private val application: Application,
    private val historyEventDao: HistoryEventDao,
    private val contactDao: ContactDao,
    private val chatMessageDao: ChatMessageDao
) : ViewModel() {

    fun syncGroups() {
        viewModelScope.launch(Dispatchers.IO) {
            // Without a stored user number nothing is synced, not even contacts, because the whole
            // coroutine returns here.
            val userNumber = CredentialsManager.getUserNumber(application) ?: return@launch
            // 1) Синхронизируем контакты с сервером
            try {
                val serverContacts = ApiClient.getContacts()
                // This is a snapshot taken before any insert. If the server returns two entries
                // with the same phone, both are matched against this old list, so each is treated
                // as not yet present.
                val localContacts = contactDao.getAllContactsList()
                
                for (remote in serverContacts) {
                    // This is a linear search per server contact, so the cost grows with server
                    // count times local count.
                    val existing = localContacts.find { it.number == remote.phone }
                    if (existing == null) {
                        // A new contact gets the server name in both of its name slots.
                        contactDao.insertContact(ContactEntity(remote.phone, remote.name, remote.name, remote.registered_user_id, remote.avatar_url))
                    } else {
                        // A non-empty local custom name wins over the server name. An empty or
                        // null one is replaced, so a blank local name picks up the server's name.
                        val newName = if (existing.customName.isNullOrEmpty()) remote.name else existing.customName
                        // The row is written only when the user id, the avatar or the resolved
                        // name differs, which avoids needless writes for unchanged contacts.
                        if (existing.registeredUserId != remote.registered_user_id || 
                            existing.avatarUrl != remote.avatar_url || 
                            existing.customName != newName) {
                            contactDao.insertContact(existing.copy(
                                customName = newName,
                                registeredUserId = remote.registered_user_id,
                                avatarUrl = remote.avatar_url
                            ))
                        }
                    }
                }
                // Получаем обновлённый список ПОСЛЕ потенциального объединения
                val finalLocal = contactDao.getAllContactsList()
                // The local list is pushed back only after the merge above. An empty table sends
                // nothing.
                if (finalLocal.isNotEmpty()) {
                    val contactsToSync = finalLocal.map { local ->
                        ServerContact(
                            phone = local.number,
                            name = local.customName
                        )
                    }
                    ApiClient.syncContacts(contactsToSync)
                }
                // The flag is set only when every call above succeeded; any exception skips it.
                CredentialsManager.setInitialContactsSyncDone(application, true)
            } catch (e: Exception) { 
                Log.e("MyVoipApp", "Failed to sync contacts in RecentsViewModel", e) 
            }

            try {
                val groups = ApiClient.getMyGroups(userNumber)
                if (groups.isNotEmpty()) {
                    Log.d("MyVoipApp", "Found ${groups.size} groups on server")
                    for (group in groups) {
                        // A group is stored as a contact whose number is the group id, so the
                        // history and name lookups below can treat groups and people alike.
                        contactDao.insertContact(ContactEntity(group.id, group.name, group.name, avatarUrl = group.avatar_url))
                        GroupManager.saveGroupData(application, group.id, group.members, group.owner_id)
                        
                        val existingEvent = historyEventDao.getLastEventForContact(group.id)
                        // A stub event is created only for groups with no history yet. Groups that
                        // already have an event are left to the recent-chats step.
                        if (existingEvent == null) {
                            try {
                                // Получаем сообщения с сервера, чтобы узнать реальное время последнего сообщения
                                val messages = ApiClient.getGroupHistory(group.id, userNumber)
                                val lastMsg = messages.maxByOrNull { it.timestamp }
                                // Server timestamps are in seconds and are scaled to milliseconds,
                                // e.g. 1700000000 becomes 1700000000000. With no messages, the
                                // current time is used instead.
                                val lastTime = lastMsg?.timestamp?.let { it * 1000 } ?: System.currentTimeMillis()
                                val lastContent = lastMsg?.content ?: "Группа: ${group.name}"

                                historyEventDao.insertEvent(HistoryEventEntity(
                                    contactNumber = group.id,
                                    eventType = EventType.CHAT_MESSAGE,
                                    content = lastContent,
                                    timestamp = lastTime,
                                    isIncoming = true,
                                    isRead = true,
                                    isGroup = true,
                                    groupName = group.name
                                ))
                                Log.d("MyVoipApp", "Added group ${group.name} with time $lastTime")
                            } catch (e: Exception) {
                                // This inner catch keeps one group's failed history fetch from
                                // stopping the loop over the remaining groups.
                                Log.e("MyVoipApp", "Failed to fetch stub history for group ${group.name}", e)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("MyVoipApp", "Failed to sync groups in RecentsViewModel", e)
            }

            try {
                // Синхронизация истории последних чатов
                val chats = ApiClient.getRecentChats(userNumber)
                Log.d("MyVoipApp", "Found ${chats.size} recent chats on server")
                for (chatInfo in chats) {
                    val isGroup = chatInfo.type == "group"
                    
                    val existingContact = contactDao.getContactByNumber(chatInfo.id)
                    if (existingContact == null) {
                        // A missing name falls back to a generic group label, or to the chat id
                        // for direct chats.
                        val displayName = chatInfo.name ?: if (isGroup) "Группа" else chatInfo.id
                        contactDao.insertContact(ContactEntity(
                            number = chatInfo.id,
                            originalName = displayName,
                            customName = displayName,
                            avatarUrl = chatInfo.avatar_url
                        ))
                    } else if ((isGroup && existingContact.customName != chatInfo.name) || existingContact.avatarUrl != chatInfo.avatar_url) {
                        val newName = if (isGroup) chatInfo.name ?: existingContact.customName else existingContact.customName
                        // A null server avatar keeps the stored one rather than clearing it.
                        val newAvatar = chatInfo.avatar_url ?: existingContact.avatarUrl
                        contactDao.insertContact(existingContact.copy(
                            customName = newName,
                            avatarUrl = newAvatar
                        ))
                    }

                    chatInfo.last_msg?.let { msg ->
                        val isIncomingMsg = msg.sender_id != userNumber
                        
                        // Only the chat's latest message is cached here. Its status is stored
                        // uppercased, which is why the list below compares it ignoring case.
                        chatMessageDao.insertMessages(listOf(ChatMessageEntity(
                            id = msg.id,
                            contactNumber = chatInfo.id,
                            senderId = msg.sender_id,
                            content = msg.content,
                            timestamp = msg.timestamp * 1000,
                            isIncoming = isIncomingMsg,
                            status = msg.status.uppercase(),
                            messageType = msg.message_type,
                            isGroup = isGroup,
                            mediaName = msg.media_name
                        )))

                        val lastEvent = historyEventDao.getLastEventForContact(chatInfo.id)
                        // The prefix marks messages sent by the current user in the list preview.
                        val contentPrefix = if (msg.sender_id == userNumber) "Вы: " else ""
                        // Only a chat-message event is rewritten; a call newer than the message stays the last event
                        val newerCall = lastEvent != null && lastEvent.eventType != EventType.CHAT_MESSAGE &&
                            lastEvent.timestamp >= msg.timestamp * 1000
                        // Example: a call event at 1700000500000 ms and a message at 1700000400 s
                        // (1700000400000 ms) means newerCall is true, so the call stays as the
                        // last event.
                        if (!newerCall) {
                            // Passing the id of an existing chat-message event targets that row.
                            // When there is none, or the last event is a call older than the
                            // message, the id is 0.
                            historyEventDao.insertEvent(HistoryEventEntity(
                                id = lastEvent?.takeIf { it.eventType == EventType.CHAT_MESSAGE }?.id ?: 0,
                                contactNumber = chatInfo.id,
                                eventType = EventType.CHAT_MESSAGE,
                                content = "$contentPrefix${msg.content}",
                                timestamp = msg.timestamp * 1000,
                                isIncoming = isIncomingMsg,
                                isRead = if(isIncomingMsg) msg.status == "read" else true,
                                isGroup = isGroup,
                                groupName = if (isGroup) chatInfo.name else null
                            ))
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("MyVoipApp", "Failed to sync recent chats in RecentsViewModel", e)
            }
        }
    }

    /**
     * Any emission from the three sources rebuilds the whole list. The third source carries no
     * data and only signals that the messages table changed.
     */
    val recentEvents: StateFlow<List<UiHistoryEvent>> =
        combine(
            historyEventDao.getLatestEventForEachContact(),
            contactDao.getAllContacts(),
            // Подписываемся на изменения сообщений (Room cannot observe sqlite_master, which the DAO trigger names)
            AppDatabase.getDatabase(application).invalidationTracker.createFlow("messages")
        ) { events, contacts, _ ->
            val contactMap = contacts.associateBy { it.number }
            
            events.map { event ->
                var finalContent = event.content
                var finalTimestamp = event.timestamp
                var finalIsIncoming = event.isIncoming
                var finalIsRead = event.isRead
                var finalStatus: String? = null

                // ЕСЛИ это сообщение чата - берем САМОЕ ПОСЛЕДНЕЕ сообщение прямо из кэша чата
                if (event.eventType == com.example.microsmart.EventType.CHAT_MESSAGE) {
                    val lastMsg = chatMessageDao.getLastMessage(event.contactNumber)
                    if (lastMsg != null) {
                        finalContent = lastMsg.content
                        finalTimestamp = lastMsg.timestamp
                        finalIsIncoming = lastMsg.isIncoming
                        // The comparison ignores case because the sync stores statuses uppercased.
                        finalIsRead = lastMsg.status.equals("read", ignoreCase = true)
                        // A delivery status is shown only for outgoing messages.
                        finalStatus = if (!lastMsg.isIncoming) lastMsg.status else null
                    } else {
                        // With no cached message the placeholder text is shown, but the event's
                        // own timestamp and read state are kept.
                        finalContent = "Нет сообщений"
                        finalStatus = null
                    }
                }

                // The name falls back to the raw number when no contact row exists.
                UiHistoryEvent(
                    contactName = contactMap[event.contactNumber]?.customName ?: event.contactNumber,
                    contactNumber = event.contactNumber,
                    eventType = event.eventType,
                    content = finalContent,
                    timestamp = finalTimestamp,
                    isIncoming = finalIsIncoming,
                    isRead = finalIsRead,
                    status = finalStatus,
                    avatarUrl = contactMap[event.contactNumber]?.avatarUrl
                )
            }.sortedByDescending { it.timestamp }
        }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5000L),
                initialValue = emptyList()
            )
}
