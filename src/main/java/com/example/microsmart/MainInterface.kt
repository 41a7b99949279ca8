/*
 * Builds the main screen from a scaffold whose top bar, action button and tab content come from
 * separate composables. Several of these return composable functions, which are invoked on the
 * spot. The caller owns the tab index and passes it down. The menu and logout-dialog flags are
 * held here and shared with the top bar actions. TopAppBarContent defines the action row that
 * MainTopAppBarContent supplies.
 */
package com.example.microsmart

import android.app.Application
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/** The top bar's action row; MainTopAppBarContent implements it. */
interface TopAppBarContent {
    /**
     * Declared on RowScope so an implementation can use row modifiers such as weight for its
     * icons.
     */
    @Composable
    fun RowScope.Actions()
}

/** The main screen: top bar, the Recents and Contacts tabs, and the create-group button on Contacts. */
@Composable
fun MainInterface(
    application: Application,
    viewModel: ContactsViewModel,
    isDark: Boolean,
    tabIndex: MutableState<Int>,
    onConversationClick: (String, String) -> Unit,
    onCreateGroupClick: () -> Unit,
    onSearchClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    // Both flags are owned here and handed to the top bar, whose menu and logout dialog read and
    // set them.
    val menuExpanded = remember { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope { Dispatchers.Main }
    // Read on every recomposition; both the title and the actions receive it.
    val userNumber = CredentialsManager.getUserNumber(context) ?: ""
    // Index 1 must stay Contacts: the create-group button and the tab content rely on it
    val tabs = listOf("Недавние", "Контакты")

    // MainInterfacePaddingContent returns a function of the scaffold's inner padding, and it is
    // applied right away so the content sits clear of the bar.
    Scaffold(
        topBar = {
            MainInterfaceTopBar(isDark, context, userNumber, onSearchClick, menuExpanded, onSettingsClick, showLogoutDialog, coroutineScope, onLogout)
        },
        floatingActionButton = { MainInterfaceFab(onCreateGroupClick, tabIndex) }
    ) { innerPadding ->
        MainInterfacePaddingContent(isDark, application, onConversationClick, viewModel, tabIndex, tabs)(innerPadding)
    }
}

/** The user's name (when known) over the number. */
@Composable
fun MainInterfaceTopBarTitle(context: Context, userNumber: String) {
    // Read once while the title stays in composition, so a renamed user still sees the old name
    // until the title is composed again.
    val userName = remember { CredentialsManager.getUserName(context) }
    Column {
        // Example: with no stored name, the number becomes the bold title and no second line is
        // drawn.
        Text(userName ?: userNumber, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        if (userName != null) {
            Text(userNumber, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
fun RowScope.MainInterfaceTopBarActions(
    onSearchClick: () -> Unit,
    context: Context,
    isDark: Boolean,
    menuExpanded: MutableState<Boolean>,
    onSettingsClick: () -> Unit,
    showLogoutDialog: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    onLogout: () -> Unit,
    userNumber: String
) {
    // with puts the content object in scope, so its RowScope.Actions can be called with this
    // function's RowScope as the receiver.
    with(MainTopAppBarContent(context, isDark, coroutineScope, menuExpanded, showLogoutDialog, userNumber, onSearchClick, onSettingsClick, onLogout)) {
        Actions()
    }
}

/** VPN state: off (dimmed), on with a working tunnel (green), on while the tunnel does not work (orange). */
@Composable
fun VpnIcon(isConnected: Boolean, context: Context, isTunnelWorking: Boolean) {
    // The cases are checked in order, so a disconnected VPN is dimmed whatever isTunnelWorking
    // says.
    val tint = when {
        !isConnected -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
        isTunnelWorking -> Color(0xFF4CAF50)
        else -> Color(0xFFFF9800)
    }
    Icon(Icons.Default.Shield, contentDescription = if (isConnected) "VPN включён" else "VPN выключен", tint = tint)
}

/**
 * The default colours follow the theme's onSurface; the icon has no description because the text
 * already labels the item.
 */
@Composable
fun MenuItemWithIcon(
    icon: ImageVector,
    text: String,
    iconTint: Color = MaterialTheme.colorScheme.onSurface,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
    onClick: () -> Unit
) {
    DropdownMenuItem(
        text = { Text(text, color = textColor) },
        onClick = onClick,
        leadingIcon = { Icon(icon, contentDescription = null, tint = iconTint) }
    )
}

@Composable
fun CloseIcon() {
    Icon(Icons.Default.Close, contentDescription = "Закрыть")
}
