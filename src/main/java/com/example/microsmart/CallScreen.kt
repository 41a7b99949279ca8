/*
 * Full-screen call UI driven by CallInfo. The INCOMING state shows decline and answer, and every
 * other state shows the speaker toggle and hang-up. The caller's name comes from
 * ContactsViewModel: an effect clears the old result and starts a lookup whenever the caller
 * changes. The resolved name then wins over callerName, which wins over the raw number. All call
 * actions go to LinphoneManager; the only state this screen owns is the speaker flag.
 */
package com.example.microsmart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Incoming call (answer / decline) or call in progress (speaker / hang up), shown while
 * CallManager's state is not IDLE. Linphone's call states move it on.
 */
@Composable
fun CallScreen(callInfo: CallInfo, contactsViewModel: ContactsViewModel) {
    val context = LocalContext.current
    // Any state other than INCOMING is treated as a call in progress.
    val incoming = callInfo.state == CallScreenState.INCOMING
    val resolvedName by contactsViewModel.resolvedCallerName.collectAsState()
    // The original number is preferred as the lookup key; callerName is used only when there is no
    // number.
    val caller = callInfo.originalCallerNumber ?: callInfo.callerName
    // Keyed on caller, so a new call restarts the lookup. Clearing first stops the previous
    // caller's name from showing in the meantime.
    LaunchedEffect(caller) {
        contactsViewModel.clearResolvedName()
        caller?.let { contactsViewModel.resolveContactName(it) }
    }
    // Starts off each time the screen enters composition; remember keeps it only while the screen
    // stays shown.
    var speakerOn by remember { mutableStateOf(false) }
    // Ends the Linphone call, whose End state returns the UI to IDLE; with no call to end (an
    // incoming call only announced by push) the state goes idle here
    val endCall = {
        val hadCall = LinphoneManager.getCurrentCall() != null
        LinphoneManager.hangUp()
        if (!hadCall) CallManager.setCallIdle()
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(96.dp))
            Text(
                resolvedName ?: callInfo.callerName ?: callInfo.originalCallerNumber ?: "",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            Text(if (incoming) "Входящий звонок" else "Звонок", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                if (incoming) {
                    // Declining uses the same endCall as hanging up.
                    Button(onClick = endCall, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE05757))) {
                        Icon(Icons.Default.CallEnd, contentDescription = null)
                        Text("Отклонить")
                    }
                    // Only answers the call; the resulting Linphone state change moves the screen
                    // on to the in-call layout.
                    Button(onClick = { LinphoneManager.answerCall() }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))) {
                        Icon(Icons.Default.Call, contentDescription = null)
                        Text("Ответить")
                    }
                } else {
                    OutlinedButton(onClick = {
                        speakerOn = !speakerOn
                        LinphoneManager.toggleSpeaker(context, speakerOn)
                    }) {
                        Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = null)
                        Text(if (speakerOn) "Динамик вкл." else "Динамик")
                    }
                    Button(onClick = endCall, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE05757))) {
                        Icon(Icons.Default.CallEnd, contentDescription = null)
                        Text("Завершить")
                    }
                }
            }
        }
    }
}
