package com.example.microsmart

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ContactsViewModel(private val application: Application, private val contactDao: ContactDao) : ViewModel() {

    /**
     * Emits an empty list until Room delivers, and keeps the query alive for 5 seconds after the
     * last collector leaves.
     */
    val allContacts: StateFlow<List<ContactEntity>> = contactDao.getAllContacts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _resolvedCallerName = MutableStateFlow<String?>(null)
    val resolvedCallerName: StateFlow<String?> = _resolvedCallerName.asStateFlow()

    fun addContact(number: String, customName: String, originalName: String) {
        viewModelScope.launch {
            val entity = ContactEntity(number, customName, originalName)
            contactDao.insertContact(entity)
            syncWithServer()
        }
    }

    fun deleteContact(contact: ContactEntity) {
        viewModelScope.launch {
            // Check if this is a group we own and delete it from the server DB
            val myNumber = CredentialsManager.getUserNumber(application)
            // Only the group owner removes the group on the server. A server failure is logged and
            // local deletion still proceeds.
            if (myNumber != null && GroupManager.isGroupOwner(application, contact.number, myNumber)) {
                try {
                    // A missing token is sent as an empty string.
                    val token = CredentialsManager.getAuthToken(application) ?: ""
                    Log.d("ContactsViewModel", "Author deleting group ${contact.number} from DB...")
                    ApiClient.deleteGroup(contact.number, myNumber, token)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            contactDao.deleteContact(contact)
            // Delete all history events and messages for this contact from the Room DB
            try {
                // History and message cleanup failures do not restore the already deleted contact.
                val db = AppDatabase.getDatabase(application)
                db.historyEventDao().deleteEventsForContact(contact.number)
                db.chatMessageDao().deleteMessagesForContact(contact.number)
                Log.d("ContactsViewModel", "Locally deleted history events and messages for ${contact.number}")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The server's list is replaced first, or the sync below would fetch the contact back
            try {
                ApiClient.syncContacts(contactDao.getAllContactsList().map { ServerContact(phone = it.number, name = it.customName) })
            } catch (e: Exception) {
                e.printStackTrace()
            }
            syncWithServer()
        }
    }

    fun syncWithServer() {
        viewModelScope.launch {
            try {
                // 1. Fetch contacts from the server and merge them into the local database
                val serverContacts = ApiClient.getContacts()
                val localContactsList = contactDao.getAllContactsList()
                
                for (sc in serverContacts) {
                    // Matching uses the snapshot read before the loop, by phone number.
                    val existingLocal = localContactsList.find { it.number == sc.phone }
                    if (existingLocal == null) {
                        val newContact = ContactEntity(
                            number = sc.phone,
                            customName = sc.name,
                            originalName = sc.name,
                            registeredUserId = sc.registered_user_id,
                            avatarUrl = sc.avatar_url
                        )
                        contactDao.insertContact(newContact)
                    } else {
                        // Update name/id/avatar locally if server changed it
                        val targetName = if (!existingLocal.customName.isNullOrEmpty()) existingLocal.customName else sc.name
                        val needsUpdate = existingLocal.registeredUserId != sc.registered_user_id ||
                                         existingLocal.avatarUrl != sc.avatar_url ||
                                         existingLocal.customName != targetName
                        
                        if (needsUpdate) {
                            val updated = existingLocal.copy(
                                customName = targetName,
                                registeredUserId = sc.registered_user_id,
                                avatarUrl = sc.avatar_url
                            )
                            contactDao.insertContact(updated)
                        }
                    }
                }
                
                // 2. Send all local contacts to the server in one batch
                val currentLocalContacts = contactDao.getAllContactsList()
                if (currentLocalContacts.isNotEmpty()) {
                    val serverList = currentLocalContacts.map {
                        ServerContact(phone = it.number, name = it.customName)
                    }
                    ApiClient.syncContacts(serverList)
                }
                
                // Reached only if both the fetch and the push did not throw; an empty local list
                // still counts as synced.
                CredentialsManager.setInitialContactsSyncDone(application, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun resolveContactName(callerIdentifier: String) {
        viewModelScope.launch {
            // Read the contacts list from Room DB; with none saved the identifier is used as is
            val contacts = contactDao.getAllContactsList()
            
            // Logic 1: Check if the caller identifier matches a contact on the device (by phone number or original name)
            val match = contacts.find { 
                // The first contact in list order whose number or original name equals the
                // identifier wins.
                it.number == callerIdentifier || it.originalName == callerIdentifier
            }
            
            if (match != null) {
                // Found on device! Use the customized name (or the identifier as fallback)
                _resolvedCallerName.value = match.customName ?: callerIdentifier
            } else {
                // Logic 2: Not found on the device! Use the identifier as is
                _resolvedCallerName.value = callerIdentifier
            }
        }
    }

    fun clearResolvedName() {
        _resolvedCallerName.value = null
    }
}
