/*
 * Lists the latest event of every conversation and call, each row showing an avatar, a preview,
 * the time and a read or delivery mark. RecentsViewModel supplies the events as a state flow and
 * is asked to sync groups when the screen is shown. RecentsItemContent builds each row and its
 * click. ContactAvatar is shared with other screens and falls back to an icon. recentTime chooses
 * between clock time and date.
 */
package com.example.microsmart

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The last event of each chat, group and call, newest first; synced from the server when shown. */
@Composable
fun RecentsScreen(application: Application, onConversationClick: (String, String) -> Unit) {
    val viewModel: RecentsViewModel = viewModel(factory = RecentsViewModelFactory(application))
    val events by viewModel.recentEvents.collectAsState()
    // Keyed on Unit, so the sync runs each time the screen enters composition, not on every event
    // update.
    LaunchedEffect(Unit) { viewModel.syncGroups() }

    // An empty list shows only the placeholder text.
    if (events.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Нет недавних чатов", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    } else {
        LazyColumn(Modifier.fillMaxSize()) {
            // RecentsItemContent returns a composable that takes the item scope and the index, and
            // it is invoked at once for each row.
            items(events.size) { RecentsItemContent(events, onConversationClick)(this, it) }
        }
    }
}

@Composable
fun RecentItem(event: UiHistoryEvent, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Group chats are told apart only by the group_ prefix of their number.
        ContactAvatar(event.avatarUrl, event.contactNumber.startsWith("group_"))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(event.contactName, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The when has no else branch, so a new EventType value must get its own preview here.
            val preview = when (event.eventType) {
                EventType.CHAT_MESSAGE -> event.content
                EventType.INCOMING_CALL -> "Входящий звонок · ${event.content}"
                EventType.OUTGOING_CALL -> "Исходящий звонок · ${event.content}"
                EventType.MISSED_CALL -> "Пропущенный звонок"
            }
            // Missed calls are the only previews drawn in the error colour.
            Text(
                preview,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
                color = if (event.eventType == EventType.MISSED_CALL) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text(recentTime(event.timestamp), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(4.dp))
            // Incoming unread events get a dot and outgoing events get a status mark; incoming
            // read events show nothing.
            if (event.isIncoming && !event.isRead) {
                Box(Modifier.size(10.dp).background(MaterialTheme.colorScheme.primary, CircleShape))
            } else if (!event.isIncoming && event.status != null) {
                // The DAO writes statuses in capitals, the server in small letters
                val status = event.status.lowercase()
                // Example: DELIVERED from the DAO becomes delivered and shows a grey double tick.
                // read shows the same tick in the primary colour. Any unknown status gets a single
                // grey tick.
                Text(
                    when (status) {
                        "sending", "pending" -> "🕓"
                        "failed" -> "!"
                        "delivered", "read" -> "✓✓"
                        else -> "✓"
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = when (status) {
                        "failed" -> MaterialTheme.colorScheme.error
                        "read" -> MaterialTheme.colorScheme.primary
                        else -> Color.Gray
                    }
                )
            }
        }
    }
}

/** Today's events show the time, older ones the date. */
private fun recentTime(timestamp: Long): String {
    // Example: an event from late yesterday fails isSameDay and shows as day, month and two-digit
    // year, while one from this morning shows hours and minutes.
    val pattern = if (isSameDay(timestamp, System.currentTimeMillis())) "HH:mm" else "dd.MM.yy"
    // A new formatter is created on each call, using the default locale.
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timestamp))
}

/** Round avatar through Coil, or a person / group icon when there is none. */
@Composable
internal fun ContactAvatar(avatarUrl: String?, isGroup: Boolean, modifier: Modifier = Modifier.size(44.dp)) {
    // Clipping before the background keeps the grey backdrop round as well as the image.
    Box(
        modifier = modifier.clip(CircleShape).background(Color.Gray.copy(alpha = 0.3f)),
        contentAlignment = Alignment.Center
    ) {
        // A blank URL counts as no avatar.
        if (!avatarUrl.isNullOrBlank()) {
            // The stored value goes through mediaUrl before Coil loads it, and Crop fills the
            // circle.
            AsyncImage(model = mediaUrl(avatarUrl), contentDescription = "Аватар", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            Icon(if (isGroup) Icons.Default.Group else Icons.Default.Person, contentDescription = null)
        }
    }
}
