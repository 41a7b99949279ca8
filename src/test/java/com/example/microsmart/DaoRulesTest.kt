/*
 * Runs the DAO queries that message sync, resend and read-marking rely on, each against a fresh
 * in-memory Room database that is closed after the test. Small builders make message and history
 * rows whose ids, statuses, timestamps and contacts are picked to sit on either side of each
 * query's rule. The expected lists show which rows a query selects or keeps.
 */
package com.example.microsmart

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

// The DAO rules that the sync, resend and read jobs rest on
@RunWith(AndroidJUnit4::class)
class DaoRulesTest {
    /**
     * JUnit creates a new class instance for each test, so each test gets its own empty in-memory
     * database.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()
    private val messages = db.chatMessageDao()
    private val events = db.historyEventDao()

    @After fun tearDown() = db.close()

    /**
     * Rows default to contact "b" at time 2000, inside the 1000–5000 window used by the wipe-sync
     * test unless ts says otherwise.
     */
    private fun msg(id: Long, status: String, ts: Long = 2000, incoming: Boolean = false, contact: String = "b") =
        ChatMessageEntity(id, contact, if (incoming) contact else "me", "m$id", ts, incoming, status, "text")

    private fun event(contact: String, ts: Long) =
        HistoryEventEntity(contactNumber = contact, eventType = EventType.CHAT_MESSAGE, content = contact, timestamp = ts, isIncoming = true, isRead = false)

    @Test
    fun historyEventsMatchTenDigitNumbersInsideStoredOnesAndOthersExactly() = runBlocking {
        // The four events get timestamps 0 to 3 in list order, so timestamp order equals list
        // order.
        listOf("79161234567", "89161234567", "123", "1234").forEachIndexed { i, c -> events.insertEvent(event(c, i.toLong())) }
        // The ten digits 9161234567 occur inside both 11-digit stored numbers, so a number with a
        // "+" prefix matches both of them.
        assertEquals(listOf("79161234567", "89161234567"), events.getEventsForContact("+9161234567").first().map { it.contactNumber })
        // "123" matches only itself, not the longer "1234".
        assertEquals(listOf("123"), events.getEventsForContact("123").first().map { it.contactNumber })
        // Both 11-digit rows match; the one at timestamp 1 is the later, so it is returned.
        assertEquals("89161234567", events.getLastEventForContact("9161234567")?.contactNumber)
        assertNull(events.getLastEventForContact("555"))

        // Marks both 11-digit rows read and leaves "123" and "1234" unread, as the sorted flags
        // show.
        events.markAllAsRead("+9161234567")
        assertEquals(listOf(true, true, false, false), events.getLatestEventForEachContact().first().sortedBy { it.timestamp }.map { it.isRead })
    }

    @Test
    fun failedRowsAreSelectedForResendAndReadRowsAreNotAcknowledgedAgain() = runBlocking {
        messages.insertMessages(listOf(msg(1, "FAILED"), msg(2, "sending"), msg(3, "sent"), msg(4, "DELIVERED", incoming = true),
            msg(5, "READ", incoming = true), msg(6, "FAILED", contact = "c")))
        // Row 6 is also FAILED but belongs to contact "c", so only row 1 is returned.
        assertEquals(listOf(1L), messages.getFailedMessagesForContact("b").map { it.id })
        // Only the incoming DELIVERED row counts as unread. The READ row and the outgoing rows do
        // not.
        assertEquals(listOf(4L), messages.getIncomingUnreadMessages("b").map { it.id })

        messages.markAllMessagesAsRead("b")
        assertEquals(emptyList<Long>(), messages.getIncomingUnreadMessages("b").map { it.id })
        // With the settings table empty, deleteMessage removes by id alone
        messages.deleteMessage(1)
        // Only row 1 is gone; rows 2 to 5 remain for contact "b".
        assertEquals(listOf(2L, 3L, 4L, 5L), messages.getMessagesForContact("b").first().map { it.id }.sorted())
    }

    @Test
    fun aNegativeIdUpdatesOnlyTheRowsOfItsOwnMoment() = runBlocking {
        // Two FAILED rows with negative ids, each in its own chat with its own timestamp.
        messages.insertMessages(listOf(msg(-1000000002000, "FAILED"), msg(-1000000009000, "FAILED", ts = 9000, contact = "c")))
        messages.updateStatus(-1000000002000, "sending")
        // The status update must change only the row it targets, leaving the other chat's row
        // FAILED.
        assertEquals(listOf("sending"), messages.getMessagesForContact("b").first().map { it.status })
        assertEquals(listOf("FAILED"), messages.getMessagesForContact("c").first().map { it.status })
    }

    @Test
    fun aCallerWithNoSavedContactsResolvesToTheIdentifier() {
        // With the contact table empty, no saved name can match the caller.
        val contacts = ContactsViewModel(ApplicationProvider.getApplicationContext(), db.contactDao())
        contacts.resolveContactName("70000009")
        // Polled until the resolved name is the identifier itself.
        TestBackend.waitUntil { contacts.resolvedCallerName.value == "70000009" }
    }

    @Test
    fun wipeSyncDeletesOnlyServerRowsMissingFromTheServerInsideTheWindow() = runBlocking {
        // Rows 10 and 11 lie inside the window; 12 (6000) falls after it and 13 (500) before it;
        // -5 has a negative id; 14 belongs to contact "c".
        messages.insertMessages(listOf(msg(10, "sent"), msg(11, "sent"), msg(12, "sent", ts = 6000), msg(13, "sent", ts = 500),
            msg(-5, "sending"), msg(14, "sent", contact = "c")))
        // The server reports only 10 for the 1000–5000 window, so 11 is deleted. Rows outside the
        // window and the negative-id row remain.
        messages.deleteMissingServerMessages("b", listOf(10), 1000, 5000)
        assertEquals(listOf(-5L, 10L, 12L, 13L), messages.getMessagesForContact("b").first().map { it.id }.sorted())

        // An empty server history clears every server row older than the threshold
        messages.deleteAllMissingServerMessages("b", 5000)
        // With threshold 5000, rows 10 (2000) and 13 (500) go. Row 12 (6000) and the negative-id
        // row -5 remain.
        assertEquals(listOf(-5L, 12L), messages.getMessagesForContact("b").first().map { it.id }.sorted())
        // Other chats are left alone.
        assertEquals(1, messages.getMessagesForContact("c").first().size)
    }
}
