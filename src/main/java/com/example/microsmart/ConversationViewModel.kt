/*
 * Drives the screen for one conversation, with either a single contact or a group. It merges
 * call-history events, chat messages and contacts from local DAO flows into one StateFlow. A
 * polling loop started in init keeps the local message table in step with the server. Sending is
 * optimistic: text, image and file messages are stored first with a timestamp-based temporary ID
 * and status "sending". On success the row is re-keyed or replaced with the server ID; otherwise
 * it is marked "FAILED" for resendFailedMessages, which every poll pass triggers. All coroutines
 * run in viewModelScope, so they stop when the ViewModel is cleared.
 */
package com.example.microsmart

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Bound to one contactNumber for its whole life; every DAO query, API call and history event it
 * makes is keyed by that value.
 */
class ConversationViewModel(
    private val application: Application,
    private val historyEventDao: HistoryEventDao,
    private val chatMessageDao: ChatMessageDao,
    private val contactDao: ContactDao,
    private val contactNumber: String
) : ViewModel() {

    /**
     * Guard flag for resendFailedMessages so a poll pass does not start a second resend while the
     * previous one's coroutine is still running; it is cleared in that coroutine's finally block.
     */
    private var isResending = false
    /**
     * Wall-clock millis of the last typing ping sent. Starting at 0 means the first notifyTyping
     * call always passes the 3000 ms check.
     */
    private var lastTypingSent = 0L
    /**
     * A "group_" prefix marks a group conversation. It selects the group history endpoint and sets
     * isGroup on every message and history event created here, except outgoing calls.
     */
    private val isGroupChat = contactNumber.startsWith("group_")
    /**
     * Read once at construction, with a fixed fallback when no number is stored. It is only used
     * to detect a chat with the user's own number in markMessagesAsRead.
     */
    private val currentUserId = CredentialsManager.getUserNumber(application) ?: ""

    /**
     * Assigned in init from the combined DAO flows; starts as an empty list until the first
     * combined emission.
     */
    val conversationHistory: StateFlow<List<ConversationItem>>

    // Updated by the polling loop
    private val _otherUserTyping = MutableStateFlow(false)
    /**
     * Read-only view of the typing flag; only the polling loop writes it, once per pass.
     */
    val otherUserTyping: StateFlow<Boolean> = _otherUserTyping
    
    /**
     * Each incoming unread message is written back locally with status "READ" and acknowledged to
     * the server one request at a time. Call history for the contact is marked read first.
     */
    fun markMessagesAsRead() {
        // Work runs on IO because every step is a database or network call. Messages are
        // acknowledged one by one in list order, each local write followed by its server request.
        viewModelScope.launch(Dispatchers.IO) {
             // For Call History
             historyEventDao.markAllAsRead(contactNumber)

             // Sync with Server
             // 1. Get Unread Messages
             val unreadMessages = chatMessageDao.getIncomingUnreadMessages(contactNumber)

             // Chat with own number: mark all local messages as read
             if (contactNumber == currentUserId) {
                 // The unread list was already fetched above, so these messages are still written
                 // and acknowledged individually by the loop below even after this bulk update.
                 chatMessageDao.markAllMessagesAsRead(contactNumber)
             }
             // The count logged is the list size fetched before any updates, so it reflects the
             // state at entry.
             Log.d("MyVoipApp_Status", "ViewModel: Found ${unreadMessages.size} unread messages from $contactNumber")

             // 2. Update each to 'read' and send ACK
             unreadMessages.forEach { msg ->
                 Log.d("MyVoipApp_Status", "ViewModel: Processing msg ID=${msg.id}, changing to READ")
                 // Update local
                 chatMessageDao.insertMessages(listOf(msg.copy(status = "READ")))
                 // Update Server
                ApiClient.updateMessageStatus(msg.id.toString(), "read")
             }
        }
    }

    // Loads the server history once and stores it in the local database
    private fun fetchInitialHistory() {
        // Runs once from init. Failures are only logged because the polling loop requests the same
        // history again every few seconds.
        viewModelScope.launch(Dispatchers.IO) {
            // Resolved once for the whole mapping, so isIncoming compares every sender against the
            // same ID.
            val myId = getMyUserId()
            try {
                // Group history takes the group ID first and the user ID second; direct history
                // takes them in the opposite order.
                val history = if (isGroupChat) {
                    ApiClient.getGroupHistory(contactNumber, myId)
                } else {
                    ApiClient.getHistory(myId, contactNumber)
                }
                if (history.isNotEmpty()) {
                    // Server timestamps are multiplied by 1000 to get millis, e.g. 1_000 becomes
                    // 1_000_000, matching System.currentTimeMillis used for local rows. Status is
                    // uppercased so "read" becomes "READ". An is_forwarded value of exactly 1 maps
                    // to true. Reactions are stored as a JSON string, and a null is_edited becomes
                    // 0.
                    val entities = history.map {
                        ChatMessageEntity(
                            id = it.id,
                            contactNumber = contactNumber,
                            senderId = it.sender_id,
                            content = it.content,
                            timestamp = it.timestamp * 1000,
                            isIncoming = (it.sender_id != myId),
                            status = it.status.uppercase(),
                            messageType = it.message_type,
                            isGroup = isGroupChat,
                            replyToMessageId = it.reply_to_id,
                            replyToContent = it.reply_to_content,
                            isForwarded = it.is_forwarded == 1,
                            originalSenderName = it.original_sender_name,
                            mediaName = it.media_name,
                            reactions = it.reactions?.let { list ->
                                Json.encodeToString(ListSerializer(Reaction.serializer()), list)
                            },
                            isEdited = it.is_edited ?: 0
                        )
                    }
                    // Uses the ignore-duplicates insert, so rows already present locally are not
                    // overwritten by this first load; the polling loop later writes server data
                    // with insertMessages.
                    chatMessageDao.insertMessagesIgnoreDuplicates(entities)
                }
            } catch (e: Exception) {
                // Any failure in the request or mapping is logged and swallowed; nothing is
                // retried from here.
                Log.e("ConversationViewModel", "Failed to fetch initial history", e)
            }
        }
    }

     /**
      * Falls back to the fixed string "me" when no number is stored. Every send, poll and
      * isIncoming comparison in this class calls it again rather than caching it.
      */
     fun getMyUserId(): String {
         return CredentialsManager.getUserNumber(application) ?: "me"
    }

    /**
     * Stores a local copy of the file, inserts a placeholder row, then uploads and sends the
     * metadata. The placeholder is replaced on success or marked FAILED on any failure, so
     * resendFailedMessages can retry it from the local copy.
     */
    fun sendFile(fileBytes: ByteArray, fileName: String, replyToMessage: UiChatMessage? = null) {
        Log.d("MyVoipApp", "ViewModel: Старт sendFile. Имя: $fileName")
        // The whole send, including the byte write and both network calls, runs off the main
        // thread.
        viewModelScope.launch(Dispatchers.IO) {
            // Used three ways: as the temporary message ID, as the message timestamp, and in the
            // cache file name, e.g. "offline_1000_doc.pdf" for timestamp 1000 and name doc.pdf.
            val timestamp = System.currentTimeMillis()
            
            // 1. Save file locally first for offline support
            val offlineFile = File(application.cacheDir, "offline_${timestamp}_$fileName")
            // A failed write is only logged. The placeholder still points at the path, so a later
            // resend finds no file and marks the message FAILED again.
            try {
                offlineFile.writeBytes(fileBytes)
            } catch (e: Exception) {
                Log.e("MyVoipApp", "Failed to save offline file locally", e)
            }
            
            // While the message is unsent, content holds the local file path. The retry branch for
            // "file" and "image" in resendFailedMessages reads its bytes back from this path.
            val placeholderMsg = ChatMessageEntity(
                id = timestamp,
                contactNumber = contactNumber,
                senderId = getMyUserId(),
                content = offlineFile.absolutePath,
                timestamp = timestamp,
                isIncoming = false,
                status = "sending",
                messageType = "file",
                mediaName = fileName,
                isGroup = isGroupChat,
                replyToMessageId = replyToMessage?.id,
                replyToContent = replyToMessage?.content
            )
            // Inserted before any network work, so the message shows at once through the messages
            // flow feeding conversationHistory.
            chatMessageDao.insertMessages(listOf(placeholderMsg))
             // Adds an outgoing chat-message event for the history list, stamped with the same
             // timestamp as the placeholder.
             historyEventDao.insertEvent(HistoryEventEntity(contactNumber = contactNumber, eventType = EventType.CHAT_MESSAGE, content = "Вы отправили файл", timestamp = timestamp, isRead = false, isIncoming = false, isGroup = isGroupChat))

            try {
                // This returns only the URL string
                val fileUrl = ApiClient.uploadFile(fileBytes, fileName, "application/octet-stream")
                // A null URL is treated as an offline upload failure.
                if (fileUrl != null) {
                     // This returns only the message ID
                    val serverId = ApiClient.sendMessage(getMyUserId(), contactNumber, fileUrl, "file", replyToMessageId = replyToMessage?.id, replyToContent = replyToMessage?.content, isGroup = isGroupChat, mediaName = fileName)
                    
                    // A null server ID means the metadata was not accepted even though the upload
                    // succeeded.
                    if (serverId != null) {
                        // Logs the switch from the temporary timestamp ID to the server ID.
                        Log.d("MyVoipApp", "File sent. Changing ID: $timestamp -> $serverId")
                        // Update: ID, Content (URL), Status
                        val finalMsg = placeholderMsg.copy(id = serverId, content = fileUrl, status = "sent")
                        // Replace the placeholder with the server version
                        chatMessageDao.deleteMessage(timestamp)
                        // Delete and insert replace the row rather than re-keying it, because the
                        // id and content both change, from local path to URL.
                        chatMessageDao.insertMessages(listOf(finalMsg))
                    } else {
                         Log.e("MyVoipApp", "ViewModel: Server returned null ID for file")
                         // The uppercase "FAILED" status is what resendFailedMessages queries for
                         // on the next poll pass.
                         chatMessageDao.updateStatus(timestamp, "FAILED")
                    }
                } else {
                     Log.e("MyVoipApp", "ViewModel: uploadFile returned null (offline)")
                     // Mark as 'failed' so it can be resent later
                     chatMessageDao.updateStatus(timestamp, "FAILED")
                }
            } catch (e: Exception) {
                Log.e("MyVoipApp", "ViewModel: Error sending file msg", e)
                // Any exception from upload or send is handled the same way as a null result.
                chatMessageDao.updateStatus(timestamp, "FAILED")
            }
        }
    }

    /**
     * Same flow as sendFile but with no reply fields or mediaName. The upload name is built from
     * the timestamp and sent as image/jpeg.
     */
    fun sendImage(imageBytes: ByteArray) {
        Log.d("MyVoipApp", "ViewModel: Старт sendImage")
         viewModelScope.launch(Dispatchers.IO) {
             val timestamp = System.currentTimeMillis()
             // With timestamp 1000 this gives "image_1000.jpg", and the cache file below becomes
             // "offline_image_1000.jpg".
             val fileName = "image_${timestamp}.jpg"
 
            // 1. Save locally
            val offlineFile = File(application.cacheDir, "offline_$fileName")
            // Write failure is only logged; the placeholder row is created regardless.
            try {
                offlineFile.writeBytes(imageBytes)
            } catch (e: Exception) {
                Log.e("MyVoipApp", "Failed to save offline image locally", e)
            }

             // No mediaName is set, so on resend the file name is taken from the cache file
             // itself.
             val placeholderMsg = ChatMessageEntity(
                id = timestamp,
                contactNumber = contactNumber,
                senderId = getMyUserId(),
                 content = offlineFile.absolutePath, 
                 timestamp = timestamp,
                isIncoming = false,
                 status = "sending",
                 messageType = "image",
                 isGroup = isGroupChat
            )
            // Optimistic insert so the image appears before the upload finishes.
            chatMessageDao.insertMessages(listOf(placeholderMsg))
            // History event stamped with the same timestamp as the placeholder.
            historyEventDao.insertEvent(HistoryEventEntity(contactNumber = contactNumber, eventType = EventType.CHAT_MESSAGE, content = "Вы отправили фото", timestamp = timestamp, isRead = false, isIncoming = false, isGroup = isGroupChat))
 
             try {
                // The MIME type is fixed to image/jpeg whatever the actual byte format.
                val fileUrl = ApiClient.uploadFile(imageBytes, fileName, "image/jpeg")
                Log.d("MyVoipApp", "ViewModel: URL картинки: $fileUrl")
                 // A null URL is handled as offline and leads to FAILED below.
                 if (fileUrl != null) {
                    // The server is sent the uploaded URL as content, not the local path.
                    val serverId = ApiClient.sendMessage(getMyUserId(), contactNumber, fileUrl, "image", isGroup = isGroupChat)
                    
                    // On success the row is swapped to the server ID; otherwise it is left for
                    // retry.
                    if (serverId != null) {
                        Log.d("MyVoipApp", "Image sent. Changing ID: $timestamp -> $serverId")
                        // Replaces the local path with the URL and the temporary ID with the
                        // server ID.
                        val finalMsg = placeholderMsg.copy(id = serverId, content = fileUrl, status = "sent")
                        // Delete then insert, because Room rows are keyed by id and the id changes
                        // here.
                        chatMessageDao.deleteMessage(timestamp)
                        chatMessageDao.insertMessages(listOf(finalMsg))
                    } else {
                        Log.e("MyVoipApp", "ViewModel: Server returned null ID for image")
                        // Left as FAILED for the next resend pass.
                        chatMessageDao.updateStatus(timestamp, "FAILED")
                    }
                } else {
                    Log.e("MyVoipApp", "ViewModel: uploadFile returned null (offline)")
                    // Mark as 'failed' so it can be resent later
                    chatMessageDao.updateStatus(timestamp, "FAILED")
                }
             } catch (e: Exception) {
                 Log.e("MyVoipApp", "ViewModel: Network error sending image", e)
                 // Exceptions land in the same FAILED state as null results.
                 chatMessageDao.updateStatus(timestamp, "FAILED")
             }
         }
    }

    /**
     * Only records a local outgoing-call history event; isGroup is always false here, even in
     * group chats.
     */
    fun registerOutgoingCall() {
        viewModelScope.launch(Dispatchers.IO) {
            val timestamp = System.currentTimeMillis()
            historyEventDao.insertEvent(HistoryEventEntity(contactNumber = contactNumber, eventType = EventType.OUTGOING_CALL, content = "Исходящий звонок", timestamp = timestamp, isRead = false, isIncoming = false, isGroup = false))
        }
    }

    /**
     * Starts the one-shot history load, builds the combined UI flow, then starts the endless
     * polling loop. All three are tied to viewModelScope.
     */
    init {
        // Fetch Chat History from Server on First Load to populate local Room
        fetchInitialHistory()
        
        // These three flows come from DAOs as observable queries; combine below re-emits whenever
        // any of them changes.
        val eventsFlow = historyEventDao.getEventsForContact(contactNumber)
        val messagesFlow = chatMessageDao.getMessagesForContact(contactNumber)
        val contactsFlow = contactDao.getAllContactsFlow()

        // Each emission recomputes the full list from the latest events, messages and contacts.
        // WhileSubscribed(5000) keeps the upstream alive for 5 s after the last collector goes
        // away, so a quick screen rotation does not restart the queries.
        conversationHistory = combine(eventsFlow, messagesFlow, contactsFlow) { events, messages, contacts ->
            conversationHistory(events, messages, contacts)
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

        // Polling loop
        viewModelScope.launch(Dispatchers.IO) {
             // Runs until viewModelScope is cancelled. Each pass does the typing check, history
             // fetch, resend trigger, merge and deletions, then waits 3000 ms, so the period is 3
             // s plus request time.
             while (true) {
                 // Sits outside the try below, so an exception here is not caught by the loop's
                 // handler.
                 val typingStatus = ApiClient.getTyping(contactNumber)
                 // A null response or missing flag counts as not typing.
                 _otherUserTyping.value = typingStatus?.typing == true

                // Any exception from here to the merge is logged and the loop carries on after the
                // delay.
                try {
                    // Same endpoint choice as fetchInitialHistory; the user ID is looked up again
                    // each pass.
                    val historyDto = if (isGroupChat) {
                        ApiClient.getGroupHistory(contactNumber, getMyUserId())
                    } else {
                        ApiClient.getHistory(getMyUserId(), contactNumber)
                    }
                     
                    // 1. Resend failed messages (Queue Processing)
                     resendFailedMessages()

                    // 2. Update Local DB
                     if (historyDto.isEmpty()) {
                         // Handle "Empty History" case
                         val fiveMinutesAgo = System.currentTimeMillis() - 300000
                         // Deletion errors are caught separately so they do not skip the delay or
                         // stop the loop.
                         try {
                             // If server is truly clear for this contact, clear local too (after 5 min grace period)
                             chatMessageDao.deleteAllMissingServerMessages(contactNumber, fiveMinutesAgo)
                         } catch (e: Exception) {
                             Log.e("ViewModel", "Error wiping empty chat", e)
                         }
                     } else {
                         // Same conversion as fetchInitialHistory: seconds to millis, uppercased
                         // status, reactions as a JSON string.
                         val entities = historyDto.map {
                             ChatMessageEntity(
                                 id = it.id,
                                 contactNumber = contactNumber,
                                 senderId = it.sender_id,
                                 content = it.content,
                                 timestamp = it.timestamp * 1000,
                                 isIncoming = (it.sender_id != getMyUserId()),
                                 status = it.status.uppercase(),
                                 messageType = it.message_type,
                                 isGroup = isGroupChat,
                                 replyToMessageId = it.reply_to_id,
                                 replyToContent = it.reply_to_content,
                                 isEdited = it.is_edited ?: 0,
                                 mediaName = it.media_name,
                                 reactions = it.reactions?.let { list -> 
                                     kotlinx.serialization.json.Json.encodeToString(kotlinx.serialization.builtins.ListSerializer(Reaction.serializer()), list)
                                 }
                             )
                         }
                         
                         
                      // Cleanup Duplicates (Temp ID vs Server ID)
                         val myId = getMyUserId()
                         // For each server message sent by this user, finds a pending local row
                         // with the same content. If it has another id and lies within 300000 ms,
                         // it is taken as the temporary copy and deleted. E.g. temp ts 1_000_000
                         // and server ts 1_060_000 differ by 60_000, so the temp row is removed.
                         entities.forEach { serverMsg ->
                             if (serverMsg.senderId == myId) {
                                 // Look for a pending local message with the same content and sender
                                 // but a different ID (implies Temp ID != Server ID)
                                 val existingContentMatch = chatMessageDao.findPendingMessage(myId, serverMsg.content, contactNumber)
                                 // Matching ids mean the row was already re-keyed by sendMessage,
                                 // so nothing is deleted.
                                 if (existingContentMatch != null && existingContentMatch.id != serverMsg.id) {
                                     // Check timestamp difference (avoid matching old messages with same text)
                                     // give 5 minutes buffer
                                     val timeDiff = kotlin.math.abs(existingContentMatch.timestamp - serverMsg.timestamp)
                                     // The 5-minute window stops an older message with identical
                                     // text from being mistaken for the temporary copy.
                                     if (timeDiff < 300000) {
                                            chatMessageDao.deleteMessage(existingContentMatch.id)
                                        }
                                    }
                                }
                            }

                            // Written with insertMessages, unlike the first load, so server values
                            // such as status, edits and reactions overwrite the local rows with
                            // those ids.
                            chatMessageDao.insertMessages(entities)
                             
                             // 3. WIPE SYNC: Delete local messages missing from server
                            val serverIds = entities.map { it.id }
                            // Same five-minute cutoff as the empty-history branch.
                            val fiveMinutesAgo = System.currentTimeMillis() - 300000
                            // The oldest returned timestamp is passed along with the server IDs as
                            // a lower bound for what counts as missing.
                            val oldestServerMsgTime = entities.minOfOrNull { it.timestamp } ?: 0L

                            try {
                                // Chooses between deletion by ID list and the bulk deletion used
                                // when the ID list is empty.
                                if (serverIds.isNotEmpty()) {
                                  chatMessageDao.deleteMissingServerMessages(contactNumber, serverIds, oldestServerMsgTime, fiveMinutesAgo)
                                } else {
                                    chatMessageDao.deleteAllMissingServerMessages(contactNumber, fiveMinutesAgo)
                                }
                            } catch (e: Exception) {
                                Log.e("ViewModel", "Error deleting missing messages", e)
                            }
                         }
                    
                } catch (e: Exception) {
                    // Catches network and database errors alike, so one bad pass never ends the
                    // loop.
                    Log.e("ViewModel", "Polling error", e)
                }
                // Sets the polling interval; it is a suspend call, so cancelling the scope ends
                // the loop here.
                delay(3000)
            }
        }
    }

    /**
     * Throttles typing pings to at most one per 3000 ms. With pings at 10_000 and 12_000, the
     * second is skipped (2000 ≤ 3000); one at 13_001 is sent.
     */
    fun notifyTyping() {
         val now = System.currentTimeMillis()
        // A strict greater-than, so a call exactly 3000 ms after the last ping is still skipped.
        if (now - lastTypingSent > 3000) {
            viewModelScope.launch(Dispatchers.IO) {
                 // Only the user's own ID is sent, not the contact.
                 ApiClient.setTyping(getMyUserId())
             }
             // Updated right after launching, without waiting for the request, so a failed ping
             // still starts the 3 s window.
             lastTypingSent = now
         }
     }

     /**
      * Logs, then drops blank text before any database write. Otherwise it follows the same
      * temporary-ID pattern as sendFile, but re-keys the row in place.
      */
     fun sendMessage(text: String, replyToMessage: UiChatMessage? = null) {
          val replyId = replyToMessage?.id
          val replyContent = replyToMessage?.content
          android.util.Log.d("MyVoipApp", "ViewModel.sendMessage called. Text='$text', ReplyTo=$replyId Content='$replyContent'")
         if (text.isBlank()) return
         // Launched without Dispatchers.IO, so it runs on viewModelScope's default dispatcher,
         // unlike the other send methods.
         viewModelScope.launch {
             val timestamp = System.currentTimeMillis()
             
             // 1. Save to Local DB immediately (Optimistic UI)
             val placeholderMsg = ChatMessageEntity(
                id = timestamp,
                 contactNumber = contactNumber,
                senderId = getMyUserId(),
                 content = text,
                 timestamp = timestamp,
                 isIncoming = false,
                 status = "sending",
                messageType = "text",
                isGroup = isGroupChat,
                replyToMessageId = replyToMessage?.id,
                replyToContent = replyToMessage?.content
             )
             // Inserted first so the text shows at once with status "sending".
             chatMessageDao.insertMessages(listOf(placeholderMsg))
             
             // 2. Insert Event
             historyEventDao.insertEvent(HistoryEventEntity(contactNumber = contactNumber, eventType = EventType.CHAT_MESSAGE, content = "Вы: $text", timestamp = timestamp, isRead = false, isIncoming = false, isGroup = isGroupChat, groupName = if (isGroupChat) "Группа" else null)) 
            
             // Network errors and re-keying failures are handled apart: the inner catch deals only
             // with the ID update.
             try {
                   // 3. API Call
                   val serverId = ApiClient.sendMessage(
                       senderId = getMyUserId(),
                       receiverId = contactNumber,
                       content = text,
                       messageType = "text",
                       replyToMessageId = replyToMessage?.id,
                       replyToContent = replyToMessage?.content,
                       isGroup = isGroupChat
                   )

                  // A null ID leaves the placeholder FAILED for the resend queue.
                  if (serverId != null) {
                       android.util.Log.d("MyVoipApp", "Message sent. ID changed: $timestamp -> $serverId")
                       
                      // 4. Update Message ID (Sync with Server)
                      try {
                          // Re-keys the temporary row. If polling already inserted a row with the
                          // server ID, this throws and the merge below runs.
                          chatMessageDao.updateMessageId(timestamp, serverId)
                          chatMessageDao.updateStatus(serverId, "sent")
                      } catch (e: Exception) {
                          // COLLISION: Server ID already exists (from Polling!)
                          android.util.Log.w("MyVoipApp", "Collision updating ID (Msg $serverId likely exists). Merging...", e)
                          // The row written by polling is kept, and the reply info known only
                          // locally is copied onto it.
                          val existing = chatMessageDao.getMessageById(serverId)
                          if (existing != null) {
                               // Apply our local reply info to the existing message
                               val richerMsg = existing.copy(
                                   status = "sent",
                                   replyToMessageId = replyToMessage?.id, // Ensure it's preserved
                                   replyToContent = replyToMessage?.content
                               )
                               // The existing server-ID row is updated in place, then the
                               // temporary row is removed.
                               chatMessageDao.updateMessage(richerMsg)
                               // Delete our loose temp one
                               chatMessageDao.deleteMessage(timestamp)
                               // If no row with the server ID is found, nothing is merged and the
                               // temporary row stays as it is.
                               android.util.Log.d("MyVoipApp", "Collision resolved. Merged & Deleted Temp.")
                           }
                      }
                   } else {
                       // Server declined without an exception; queued for retry.
                       chatMessageDao.updateStatus(timestamp, "FAILED")
                   }
              } catch (e: Exception) {
                  android.util.Log.e("MyVoipApp", "Error sending message", e)
                  // Network or other error; queued for retry.
                  chatMessageDao.updateStatus(timestamp, "FAILED")
            }
         }
     }
 
      /**
       * Called by the polling loop on every pass; it returns at once when a previous resend
       * coroutine has not finished.
       */
      private fun resendFailedMessages() {
         // The flag is checked and set outside the coroutine, on whichever thread runs the polling
         // loop.
         if (isResending) return // Prevent overlapping executions from Polling Loop
         isResending = true

         // Runs detached from the polling loop; the finally block clears the flag even when an
         // exception escapes.
         viewModelScope.launch(Dispatchers.IO) {
             try {
                 // Only rows marked FAILED for this contact are retried.
                 val failedMessages = chatMessageDao.getFailedMessagesForContact(contactNumber)
                 if (failedMessages.isNotEmpty()) {
                     android.util.Log.d("MyVoipApp", "Resending ${failedMessages.size} failed messages...")
                     // Messages are retried one at a time in list order. Each is set to "sending"
                     // first so the next pass does not pick it up again.
                     failedMessages.forEach { msg ->
                         // Set to sending to avoid re-picking in loop
                         chatMessageDao.updateStatus(msg.id, "sending")
                         
                         try {
                             // Types other than text, file and image match no branch and keep the
                             // "sending" status set above.
                             when (msg.messageType) {
                                 "text" -> {
                                     // Positional arguments follow ApiClient.sendMessage's order:
                                     // sender, receiver, content, type, reply ID, reply content,
                                     // isGroup.
                                     val newId = ApiClient.sendMessage(msg.senderId, msg.contactNumber, msg.content, "text", msg.replyToMessageId, msg.replyToContent, msg.isGroup)
                                     if (newId != null) {
                                          // Re-keys the row from the temporary ID to the server
                                          // ID, then marks it sent under the new ID.
                                          chatMessageDao.updateMessageId(msg.id, newId)
                                          chatMessageDao.updateStatus(newId, "sent")
                                          android.util.Log.d("MyVoipApp", "Resent text message: $newId")
                                     } else {
                                         // Returns to FAILED so a later pass tries again.
                                         chatMessageDao.updateStatus(msg.id, "FAILED")
                                     }
                                 }
                                 "file", "image" -> {
                                     // 'content' holds the local path -> Retry Upload
                                     val file = java.io.File(msg.content)
                                     // Content still holds the local cache path for unsent media;
                                     // if the cache file is gone, the message stays FAILED.
                                     if (file.exists()) {
                                          // Upload again
                                          val bytes = file.readBytes()
                                          // The MIME type is chosen from the stored message type,
                                          // matching what sendImage and sendFile used.
                                          val mime = if (msg.messageType == "image") "image/jpeg" else "application/octet-stream"
                                          // Images have no mediaName, so the cache file name is
                                          // used, e.g. "offline_image_1000.jpg".
                                          val filename = msg.mediaName ?: file.name
                                          
                                          // Same upload then metadata sequence as the first send.
                                          val uploadUrl = ApiClient.uploadFile(bytes, filename, mime)
                                          if (uploadUrl != null) {
                                              // Send Metadata
                                              val finalId = ApiClient.sendMessage(
                                                  msg.senderId, msg.contactNumber, uploadUrl, 
                                                  msg.messageType, msg.replyToMessageId, msg.replyToContent, 
                                                  msg.isGroup, msg.mediaName
                                              )
                                              // Only a non-null server ID replaces the row;
                                              // otherwise the message is marked FAILED.
                                              if (finalId != null) {
                                                  // Replace the local path with the uploaded URL
                                                  val updatedMsg = msg.copy(id = finalId, status = "sent", content = uploadUrl)
                                                  // Delete then insert, because both the id and the
                                                  // content change.
                                                  chatMessageDao.deleteMessage(msg.id) // Remove temp ID
                                                  chatMessageDao.insertMessages(listOf(updatedMsg))
                                                  android.util.Log.d("MyVoipApp", "Resent media message: $finalId URL: $uploadUrl")
                                              } else {
                                                  // Upload worked but the metadata send did not; the
                                                  // whole upload repeats on the next try.
                                                  chatMessageDao.updateStatus(msg.id, "FAILED")
                                              }
                                          } else {
                                              // Upload failed; stays queued.
                                              chatMessageDao.updateStatus(msg.id, "FAILED")
                                          }
                                     } else {
                                         // File missing
                                         chatMessageDao.updateStatus(msg.id, "FAILED")
                                     }
                                 }
                             }
                         } catch (e: Exception) {
                             android.util.Log.e("MyVoipApp", "Failed to resend message ${msg.id}", e)
                             // Any exception returns this message to FAILED and moves on to the
                             // next.
                             chatMessageDao.updateStatus(msg.id, "FAILED")
                         }
                     }
                 }
             } finally {
                 isResending = false
             }
         }
     }

     // --- Reactions Logic ---
     fun addReaction(messageId: Long, emoji: String) {
         // No local update; the reaction appears once a poll returns it in the message's reactions
         // list.
         viewModelScope.launch(Dispatchers.IO) {
             ApiClient.sendReaction(messageId, getMyUserId(), emoji)
         }
     }

    /**
     * Updates the local row first, then the server. An unknown id skips the local step but still
     * calls the API.
     */
    fun editMessage(messageId: Long, newText: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // 1. Optimistic UI Update
            val existing = chatMessageDao.getMessageById(messageId)
            if (existing != null) {
                 // Marks the row edited locally. If the server call fails, a later poll writes the
                 // server's version back through insertMessages.
                 chatMessageDao.updateMessage(existing.copy(content = newText, isEdited = 1))
            }
            
            // 2. Api Call
            val response = ApiClient.editMessage(messageId, getMyUserId(), newText)
            
            // Only a response with status "ok" counts as success; failure is just logged.
            if (response?.status == "ok") {
                 android.util.Log.d("MyVoipApp", "Message updated successfully")
            } else {
                 android.util.Log.e("MyVoipApp", "Failed to API edit message")
            }
        }
    }
    /**
     * Removes the row locally before calling the server. If the server still returns the message,
     * the next poll inserts it again.
     */
    fun deleteMessage(messageId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            // 1. Optimistic UI Update
            chatMessageDao.deleteMessage(messageId)
            
            // 2. Api Call
            val response = ApiClient.deleteMessage(messageId, getMyUserId())
            
            // A null response or any status other than "ok" is only logged.
            if (response?.status == "ok") {
                 android.util.Log.d("MyVoipApp", "Message deleted successfully")
            } else {
                 android.util.Log.e("MyVoipApp", "Failed to API delete message")
            }
        }
    }
}
