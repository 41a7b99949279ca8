/*
 * A composable top-bar slot that shows a call button only when the chat is neither a group nor the
 * user's own number. Tapping it stores the outgoing call details, places the call, then notifies
 * the conversation view model, in that order.
 */
package com.example.microsmart

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

internal class CallTopBarAction(private val contactNumber: String, private val contactName: String, private val viewModel: ConversationViewModel) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        run {
            // No call button for group chats or for the user's own number
            val isGroup = contactNumber.startsWith("group_")
            // The user's number is read through the current composition context on each
            // recomposition, so this comparison follows whatever is stored.
            val isSelf = contactNumber == CredentialsManager.getUserNumber(LocalContext.current)
            if (!isGroup && !isSelf) {
                // Remembered per number, name and view model, so recomposition reuses the same
                // click lambda until one of them changes.
                val onClick = remember(contactNumber, contactName, viewModel) {
                    {
                        CallManager.setOutgoingCall(contactNumber, contactName)
                        LinphoneManager.makeCall(contactNumber)
                        viewModel.registerOutgoingCall()
                    }
                }

                IconButton(
                    onClick = onClick
                ) {
                    CallIcon()
                }
            }
        }

    }
}
