/*
 * Handles Firebase Cloud Messaging data pushes for a chat and VoIP app and routes each one on its
 * "type" field. Chat messages are turned into a ChatMessageEntity and a HistoryEventEntity, shown
 * as a notification unless they are the user's own, and written to Room on an IO coroutine. For
 * the user's own messages, the pending local copy is merged into the server copy, and incoming
 * ones are acknowledged as delivered. Status updates change one stored row, and group updates
 * resync contacts and history from the server's group list. Call cancellations and every other
 * push are passed on to VoipService as foreground-service intents.
 */
package com.example.microsmart

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keeps no state between pushes apart from the log tag; whatever a push carries is written to
 * PushTokenHolder, ApiClient, the Room database, GroupManager or a VoipService intent.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    private val TAG = "MyVoipApp_Firebase"

    /**
     * Firebase calls this when the registration token changes. Here the token is only logged and
     * kept in memory in PushTokenHolder; this method does not send it to the backend.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "New FCM Token: $token")
        // Сохраняем токен в синглтон.
        PushTokenHolder.token = token
    }

    /**
     * Runs once for each push. Only the string map in remoteMessage.data is read, so a push
     * without a matching "type" value still reaches the final branch.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Восстанавливаем токен, если он не в памяти
        if (ApiClient.currentAuthToken == null) {
            // A push can start the process with ApiClient's static token still empty, so the
            // stored token is loaded before the later ApiClient calls (updateMessageStatus,
            // getMyGroups, getGroupHistory) run.
            ApiClient.currentAuthToken = CredentialsManager.getAuthToken(applicationContext)
        }

        val data = remoteMessage.data
        // A missing "type" is null and matches none of the named cases, so it falls through to the
        // incoming-call branch at the end.
        val type = data["type"]

        // --- 1. Обработка сообщений чата (New Message) ---
        if (type == "new_message") {
            // This try only covers parsing and building the entities. Exceptions thrown inside the
            // launched coroutine further down are not caught by it, because that code runs later
            // on another thread.
            try {
                // 1. Безопасно извлекаем все данные с дефолтными значениями
                val messageId = data["message_id"]?.toLongOrNull() ?: System.currentTimeMillis()
                val content = data["content"] ?: "Новое сообщение"
                val msgType = data["msg_type"] ?: "text"
                val senderId = data["sender_id"] ?: "unknown"
                val senderName = data["sender_name"] ?: "Неизвестный"
                val isGroup = data["is_group"] == "true"
                // Without chat_id, the conversation is keyed by the sender's number, so direct
                // chats group under the other party.
                val chatId = data["chat_id"] ?: senderId

                // Данные для Reply и Forward
                val replyToId = data["reply_to_id"]?.toLongOrNull()
                val replyToContent = data["reply_to_content"]
                val isForwarded = data["is_forwarded"] == "true"
                val originalSenderName = data["original_sender_name"]
                val mediaName = data["media_name"]

                val groupName = data["group_name"]
                // For a group the title is group_name, or "Группа" if that is absent; for a direct
                // chat it is the sender's name.
                val title = if (isGroup) groupName ?: "Группа" else senderName

                // 2. Проверка: это МОЕ сообщение или ВХОДЯЩЕЕ?
                val myNumber = CredentialsManager.getUserNumber(applicationContext)

                // Строгая проверка приведения к числам
                val senderLong = senderId.toLongOrNull()
                // Both numbers are compared as Longs, so "007" and "7" count as the same user; if
                // either one fails to parse, the message is treated as incoming.
                val myLong = myNumber?.toLongOrNull()

                // isMyMessage covers pushes about messages the user sent, for example from another
                // device, which the server echoes back to this one.
                val isMyMessage = (senderLong != null && myLong != null && senderLong == myLong)
                val isIncoming = !isMyMessage

                // 3. Логика уведомлений
                // Генерируем красивый текст превью для уведомления
                val notificationText = when {
                    msgType == "image" -> "📷 Фотография"
                    msgType == "file" -> "📁 Файл"
                    isForwarded -> "↪️ Пересланное сообщение"
                    replyToId != null -> "↩️ Ответ: $content"
                    else -> content
                }

                // The user's own messages get no notification, but they still go through the
                // database and history steps below.
                if (!isMyMessage) {
                    Log.e(TAG, "DEBUG: Showing notification for $messageId")
                    showChatNotification(title, notificationText, chatId, senderName, isGroup)
                }

                val now = System.currentTimeMillis()
                // The user's own message is already accepted by the server, so it is "sent";
                // anything incoming is stored as "delivered" to match the acknowledgement sent
                // after saving.
                val status = if (isMyMessage) "sent" else "delivered"

                // 4. Формируем объект для базы данных
                val chatMessage = ChatMessageEntity(
                    id = messageId,
                    contactNumber = chatId,
                    senderId = senderId,
                    content = content, // Сохраняем чистый контент
                    timestamp = now,
                    isIncoming = isIncoming,
                    status = status,
                    messageType = msgType,
                    isGroup = isGroup,
                    groupName = groupName,
                    replyToMessageId = replyToId,
                    replyToContent = replyToContent,
                    isForwarded = isForwarded,
                    originalSenderName = originalSenderName,
                    mediaName = mediaName
                )

                // Текст для Истории звонков
                var historyText = notificationText
                // Examples: own message "hi" gives "Вы: hi"; an incoming group message from Anna
                // gives "Anna: hi"; an incoming direct message stays "hi".
                if (isMyMessage) historyText = "Вы: $historyText"
                else if (isGroup) historyText = "$senderName: $historyText"

                // isRead mirrors isMyMessage, so the user's own messages never count as unread in
                // the history feed.
                val historyEvent = HistoryEventEntity(
                    contactNumber = chatId,
                    eventType = EventType.CHAT_MESSAGE,
                    timestamp = now,
                    isIncoming = isIncoming,
                    isRead = isMyMessage,
                    isGroup = isGroup,
                    groupName = groupName,
                    content = historyText
                )

                // 5. Сохраняем в БД (Внутри безопасной корутины)
                CoroutineScope(Dispatchers.IO).launch {
                    val db = AppDatabase.getDatabase(applicationContext)
                    val chatDao = db.chatMessageDao()

                    // =================================================================
                    // MERGE LOGIC: Если пришло уведомление о МОЕМ сообщении,
                    // проверяем, не сохранено ли оно уже оптимистично
                    // =================================================================
                    var messageToInsert = chatMessage

                    // An own message may already exist locally, either under the server id or as a
                    // pending row saved before the server assigned an id. Merging keeps the reply
                    // and forward details from that local copy.
                    if (isMyMessage) {
                        Log.d(TAG, "Handling MY message (Sync). ID=${messageId}")
                        // The lookup by server id comes first; the content-based search for a
                        // pending row is only the fallback.
                        var existingMsg = chatDao.getMessageById(messageId)

                        // Если не нашли по ID, ищем пустышку (PENDING)
                        if (existingMsg == null) {
                            Log.d(TAG, "Merge: Msg ${messageId} not found via ID. Searching TEMP...")
                            // Fallback when the server id is not stored yet: match my pending row
                            // by exact content. A different text never matches.
                            val foundTemp = chatDao.findPendingMessage(
                                myUserId = senderId, // senderId = мой номер для исходящих
                                content = content,
                                contactNumber = chatId
                            )
                            if (foundTemp != null) {
                                // The pending row must be younger than 300000 ms. For example, a
                                // row saved 120000 ms ago merges, while one saved 400000 ms ago is
                                // skipped and stays beside the newly inserted server row.
                                val timeDiff = kotlin.math.abs(foundTemp.timestamp - now)
                                if (timeDiff < 5 * 60 * 1000) { // 5 минут
                                    Log.d(TAG, "Merge: FOUND TEMP. ID=${foundTemp.id}, ReplyContent=${foundTemp.replyToContent}")
                                    // The pending row has a different id from the server copy, so
                                    // it is deleted here and its data lives on in the merged row
                                    // inserted under messageId.
                                    chatDao.deleteMessage(foundTemp.id)
                                    existingMsg = foundTemp
                                } else {
                                    Log.d(TAG, "Merge: TEMP FOUND but timestamp diff is too large ($timeDiff ms). Skipping merge.")
                                }
                            } else {
                                Log.d(TAG, "Merge: TEMP NOT FOUND for content '$content'")
                            }
                        } else {
                            Log.d(TAG, "Merge: Found existing by ID. ReplyContent=${existingMsg.replyToContent}")
                        }

                        if (existingMsg != null) {
                            // Объединяем: берем новый ID, но сохраняем данные ответа/пересылки
                            val oldReply = existingMsg.replyToContent
                            // Push values win when they are present; null fields fall back to the
                            // local copy. isForwarded works as a logical OR of the two. Content,
                            // timestamp and status always come from the push.
                            messageToInsert = chatMessage.copy(
                                replyToMessageId = chatMessage.replyToMessageId ?: existingMsg.replyToMessageId,
                                replyToContent = chatMessage.replyToContent ?: existingMsg.replyToContent,
                                isForwarded = if (!chatMessage.isForwarded) existingMsg.isForwarded else chatMessage.isForwarded,
                                originalSenderName = chatMessage.originalSenderName ?: existingMsg.originalSenderName
                            )
                            Log.d(TAG, "Merge Result: OldReply='$oldReply', NewReply='${messageToInsert.replyToContent}'. Saved.")
                        }
                    } else {
                        Log.d(TAG, "Handling INCOMING message (Not Mine). ID=${messageId}")
                    }

                    // Сохраняем сообщение
                    chatDao.insertMessages(listOf(messageToInsert))

                    // Сохраняем событие в ленту "История звонков"
                    db.historyEventDao().insertEvent(historyEvent)
                    Log.d(TAG, "New message processed. Group: $isGroup, ID: $messageId, MyMsg: $isMyMessage")

                    // 6. Отправляем "Delivered"
                    if (isIncoming) {
                        try {
                            // 6.1: Отправляем статус доставки
                            ApiClient.updateMessageStatus(messageId.toString(), "delivered")
                            Log.d(TAG, "Sent 'delivered' status for msg $messageId")
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to send delivered status", e)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error handling new_message push payload", e)
            }
        }

        // --- 2. Обработка статуса (Update Status) ---
        else if (type == "status_update") {
            // A status push needs both message_id and status; if either is missing, or the id is
            // not numeric, the push is ignored without a log entry.
            val msgIdStr = data["message_id"]
            val newStatus = data["status"]

            if (msgIdStr != null && newStatus != null) {
                val db = AppDatabase.getDatabase(applicationContext)
                val msgId = msgIdStr.toLongOrNull()
                if (msgId != null) {
                    CoroutineScope(Dispatchers.IO).launch {
                        val dao = db.chatMessageDao()
                        Log.d(TAG, "Status Update: Changing msg $msgId to '$newStatus'")
                        // This changes only the status column of the row with that id; if no such
                        // row exists locally, the push has no effect.
                        dao.updateStatus(msgId, newStatus)
                        Log.d(TAG, "Status Update: Saved (SQL).")
                    }
                }
            }
        }

        // --- 2.5 Обработка обновления группы (Group Update Sync) ---
        else if (type == "group_update") {
            // Only group_id is required; action, user_id and group_name can be null and simply
            // fail the comparisons below.
            val groupId = data["group_id"]
            val action = data["action"]
            val affectedUserId = data["user_id"]
            val groupName = data["group_name"]

            Log.d(TAG, "Group Update Push: group_id=$groupId, action=$action, user_id=$affectedUserId, group_name=$groupName")

            if (groupId != null) {
                val myNumber = CredentialsManager.getUserNumber(applicationContext)
                // Without a stored user number the server cannot be asked for the user's groups,
                // so the push is dropped.
                if (myNumber != null) {
                    CoroutineScope(Dispatchers.IO).launch {
                        val db = AppDatabase.getDatabase(applicationContext)
                        val contactDao = db.contactDao()
                        val historyDao = db.historyEventDao()

                        // Получаем актуальный список групп с сервера
                        // Unreachable server: keep the local groups rather than crash or drop them
                        val serverGroups = try { ApiClient.getMyGroups(myNumber) } catch (e: Exception) { return@launch }
                        // The membership check uses the freshly fetched server list, not the local
                        // contacts, to decide whether the group should stay.
                        val isMemberOfServerGroup = serverGroups.any { it.id == groupId }

                        // A "deleted" group is removed locally without looking at the server list:
                        // its contact, its history events and its messages all go.
                        if (action == "deleted") {
                            // Удаляем группу локально, если она была удалена
                            val contact = contactDao.getContactByNumber(groupId)
                            if (contact != null) {
                                contactDao.deleteContact(contact)
                            }
                            historyDao.deleteEventsForContact(groupId)
                            db.chatMessageDao().deleteMessagesForContact(groupId)
                            Log.d(TAG, "Deleted group $groupId locally as the group was deleted by the owner.")
                        } else if (action == "removed" && affectedUserId == myNumber && !isMemberOfServerGroup) {
                            // Если нас удалили из группы, удаляем её интерфейс
                            val contact = contactDao.getContactByNumber(groupId)
                            // This branch is reached only when action is "removed", the removed
                            // user is this user, and the server no longer lists the group. Any
                            // other combination falls through to the full resync.
                            if (contact != null) {
                                contactDao.deleteContact(contact)
                                Log.d(TAG, "Removed group contact $groupId locally as I was removed from it.")
                            }
                            historyDao.deleteEventsForContact(groupId)
                            db.chatMessageDao().deleteMessagesForContact(groupId)
                        } else {
                            // Для остальных действий делаем обновление/синхронизацию
                            for (group in serverGroups) {
                                // Обновляем/добавляем контакт в БД
                                contactDao.insertContact(ContactEntity(group.id, group.name, group.name))
                                // Сохраняем кэш участников на устройстве
                                GroupManager.saveGroupData(applicationContext, group.id, group.members, group.owner_id)

                                // Проверяем наличие события в истории/списке чатов
                                val lastEvent = historyDao.getLastEventForContact(group.id)
                                // A group with no history event would not show in the chat list. A
                                // stub event is therefore added once, and later syncs leave it
                                // alone.
                                if (lastEvent == null) {
                                    // Это полностью новая группа в списке чатов. Добавляем событие в историю.
                                    val messages = try { ApiClient.getGroupHistory(group.id, myNumber) } catch (e: Exception) { emptyList() }
                                    // These defaults are used when the history call fails, is
                                    // empty or holds no messages: the current time and "Группа:
                                    // <name>".
                                    var timestamp = System.currentTimeMillis()
                                    var latestMsgText = "Группа: ${group.name}"

                                    // The newest message by timestamp becomes the preview,
                                    // whatever order the server returns them in.
                                    val lastMsg = messages.maxByOrNull { it.timestamp }
                                    if (lastMsg != null) {
                                        // The server sends seconds and the history feed stores
                                        // milliseconds; for example, 120 becomes 120000.
                                        timestamp = lastMsg.timestamp * 1000 // Конвертируем секунды в миллисекунды
                                        // A latest message with null content keeps the "Группа:
                                        // <name>" preview, while its timestamp is still used.
                                        latestMsgText = lastMsg.content ?: latestMsgText
                                    }

                                    // The stub is marked incoming and already read, so a synced
                                    // group appears in the list without an unread badge.
                                    val historyEvent = HistoryEventEntity(
                                        contactNumber = group.id,
                                        eventType = EventType.CHAT_MESSAGE,
                                        content = latestMsgText, // Отображаем в качестве preview
                                        timestamp = timestamp,
                                        isIncoming = true,
                                        isRead = true,
                                        isGroup = true,
                                        groupName = group.name
                                    )
                                    historyDao.insertEvent(historyEvent)
                                    Log.d(TAG, "Sync: Added group ${group.name} stub history event")
                                }
                            }

                            // Если этой группы больше нет среди наших групп на сервере
                            if (!isMemberOfServerGroup) {
                                // After the upsert loop, a group the server no longer lists is
                                // removed locally. This covers actions other than "deleted" or
                                // "removed" that still end the user's membership.
                                val contact = contactDao.getContactByNumber(groupId)
                                if (contact != null) {
                                    contactDao.deleteContact(contact)
                                    Log.d(TAG, "Cleaned up removed group contact $groupId.")
                                }
                                historyDao.deleteEventsForContact(groupId)
                                db.chatMessageDao().deleteMessagesForContact(groupId)
                            }
                        }
                    }
                }
            }
        }

        // --- 2.6 Отмена звонка (Call Cancelled) ---
        else if (type == "call_cancelled") {
            val callId = data["call_id"]
            if (callId != null) {
                // The hangup goes to VoipService along with the call id; the service itself
                // decides whether that call is the active one.
                val intent = Intent(this, VoipService::class.java).apply {
                    action = "ACTION_REMOTE_HANGUP"
                    putExtra("CALL_ID", callId)
                }
                // On API 26 and above, startForegroundService requires the started service to call
                // startForeground quickly, or the platform stops the app.
                ContextCompat.startForegroundService(this, intent)
            }
        }

        // --- 3. Обработка ВХОДЯЩЕГО ЗВОНКА (VoIP Call / MeetMe) ---
        else {
            // Every unrecognised type is handled as an incoming call. Without a call_id nothing
            // happens; caller_number may be null and is passed on as a null extra.
            val callerName = data["caller_name"] ?: "Unknown"
            val callId = data["call_id"]
            val callerNumber = data["caller_number"]

            if (callId != null) {
                val intent = Intent(this, VoipService::class.java).apply {
                    action = "ACTION_INCOMING_MEET_ME_CALL"
                    putExtra("CALLER_NAME", callerName)
                    putExtra("CALL_ID", callId)
                    putExtra("CALLER_NUMBER", callerNumber)
                }
                ContextCompat.startForegroundService(this, intent)
            }
        }
    }

    // Вспомогательная функция для красивого уведомления
    private fun showChatNotification(title: String, message: String, chatId: String, senderName: String, isGroup: Boolean) {
        // Once a channel has been created, the platform keeps its sound and importance, so
        // recreating it on every notification changes nothing after the first time.
        val CHANNEL_ID = "chat_messages_channel_v2"
        // Points the sound at the app's raw "message" resource through an android.resource URI
        // built from the package name.
        val soundUri = Uri.parse("android.resource://$packageName/${R.raw.message}")

        // Notification channels exist only from API 26 on; on older versions the builder's sound,
        // priority and vibration settings apply instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NotificationManager::class.java)
            val channel = NotificationChannel(CHANNEL_ID, "Сообщения чата", NotificationManager.IMPORTANCE_HIGH).apply {
                setShowBadge(true)
                setSound(soundUri, AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build())
            }
            notificationManager?.createNotificationChannel(channel)
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK together with CLEAR_TASK discards any existing activity stack, so tapping
            // the notification starts MainActivity fresh with the chat extras.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("open_chat_id", chatId)
            // Group chats are opened with the generic name "Группа", not the group's own name.
            putExtra("open_chat_name", if (isGroup) "Группа" else senderName)
        }

        // Extras do not tell PendingIntents apart, so the chat id's hash is used as the request
        // code to keep each chat's tap target separate.
        val pendingIntent = PendingIntent.getActivity(
            this, chatId.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // setSound, setPriority and setDefaults take effect only below API 26; on newer versions
        // the channel above controls sound and importance.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_call) // Или иконка сообщения, если есть
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setSound(soundUri)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
            .build()

        // The chat id's hash is also the notification id, so a new message from the same chat
        // replaces the earlier notification instead of adding another.
        val notificationManager = getSystemService(NotificationManager::class.java)
        // Используем hashCode чата как ID, чтобы обновлять уведомления от одного человека/группы
        notificationManager?.notify(chatId.hashCode(), notification)
    }
}
