/*
 * Decides what the app shows: the login or register screen until credentials exist. After that it
 * shows the call screen, an open conversation, group creation, settings or the main interface, in
 * that order of priority. Navigation is plain remembered state held here, and child screens change
 * it only through callbacks. Every screen picks avatars through one image picker: the chosen image
 * is uploaded and its URL goes to the callback the requesting screen left in avatarCallback. Chat
 * notifications set openChat, and a running call keeps the screen awake.
 */
package com.example.microsmart

import android.app.Application
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.util.Consumer
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.microsmart.ui.theme.LocalThemeSetting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Logged in means a stored number and a stored token. */
fun isLoggedIn(context: Context): Boolean =
    CredentialsManager.getUserNumber(context) != null && CredentialsManager.getAuthToken(context) != null

/** Mirrors MicrosmartTheme: "dark" is dark, "light" and "sand" are light, anything else follows the system. */
fun isDarkTheme(themeSetting: String, systemDark: Boolean): Boolean = when (themeSetting) {
    "dark" -> true
    "light", "sand" -> false
    else -> systemDark
}

/**
 * The app's root: the login or register screen while logged out, otherwise the main interface and
 * the screens opened from it (conversation, create group, settings), the search and account
 * dialogs, and the call UI while a call is on.
 */
@Composable
fun MainApp(application: Application) {
    val context = LocalContext.current
    val activity = context as? MainActivity
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Read from the stored credentials only on first composition; after that, only the login,
    // register and logout callbacks change it.
    var loggedIn by remember { mutableStateOf(isLoggedIn(context)) }
    var screen by remember { mutableStateOf(Screen.Login) }
    val isDark = isDarkTheme(LocalThemeSetting.current, isSystemInDarkTheme())

    // Runs once, whether or not the user is logged in; the long version code is narrowed to Int
    // for the check.
    LaunchedEffect(Unit) {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        UpdateManager(context).checkForUpdates(PackageInfoCompat.getLongVersionCode(info).toInt())
    }

    // Because of the early return, the state remembered below is not in the composition while
    // logged out, so it starts fresh at each login.
    if (!loggedIn) {
        when (screen) {
            Screen.Login -> LoginScreen(
                onLoginSuccess = { loggedIn = true },
                onNavigateToRegister = { screen = Screen.Register }
            )
            Screen.Register -> RegisterScreen(
                onNavigateToLogin = { screen = Screen.Login },
                onLoginSuccess = { loggedIn = true }
            )
        }
        return
    }

    val contactsViewModel: ContactsViewModel = viewModel(factory = ContactsViewModelFactory(application))
    var openChat by remember { mutableStateOf<Pair<String, String>?>(null) }
    var showCreateGroup by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showSearch by remember { mutableStateOf(false) }
    var showAccountSettings by remember { mutableStateOf(false) }
    // Held here rather than in MainInterface, which leaves the composition while a chat is open,
    // so the chosen tab is still selected when the user comes back.
    val tabIndex = remember { mutableStateOf(0) }
    val refreshAvatarTrigger = remember { mutableStateOf(0) }

    // Clears both the stored credentials and the in-memory token, and resets screen so that the
    // login form appears rather than registration.
    val onLogout: () -> Unit = {
        CredentialsManager.clearCredentials(context)
        ApiClient.currentAuthToken = null
        screen = Screen.Login
        loggedIn = false
    }

    // Picks an image, uploads it and hands its URL to the caller's callback
    val avatarCallback = remember { mutableStateOf<((String) -> Unit)?>(null) }
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val onPick = avatarCallback.value
        // The callback is taken and cleared before the result is checked, so a cancelled pick does
        // not leave it behind for a later launch.
        avatarCallback.value = null
        if (uri != null && onPick != null) scope.launch {
            // The file is read off the main thread; bytes is null when the resolver gives no
            // stream.
            val bytes = withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }
            // The type falls back to image/jpeg, while the file name always ends in .jpg whatever
            // the type.
            val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
            val url = bytes?.let { ApiClient.uploadFile(it, "avatar_${System.currentTimeMillis()}.jpg", mime) }
            // A failed read and a failed upload both end in the toast, and the callback is not
            // called.
            if (url != null) onPick(url)
            else Toast.makeText(context, "Не удалось загрузить изображение", Toast.LENGTH_SHORT).show()
        }
    }
    // Only one request can be pending: a second call made before the result arrives replaces the
    // first callback.
    val onPickAvatar: ((String) -> Unit) -> Unit = { onPick ->
        avatarCallback.value = onPick
        avatarPicker.launch("image/*")
    }

    // A tapped chat notification names the chat in its extras, on launch or through onNewIntent
    DisposableEffect(activity) {
        fun openFrom(intent: Intent?) {
            // Intents without a chat id are ignored; the name falls back to the id.
            val chatId = intent?.getStringExtra("open_chat_id") ?: return
            openChat = chatId to (intent.getStringExtra("open_chat_name") ?: chatId)
            // Consumed, so a recreated activity does not open it again
            intent.removeExtra("open_chat_id")
        }
        // Handles the intent that started the activity, then any intent delivered while this
        // effect is active; the listener is removed when the effect leaves.
        openFrom(activity?.intent)
        val listener = Consumer<Intent> { openFrom(it) }
        activity?.addOnNewIntentListener(listener)
        onDispose { activity?.removeOnNewIntentListener(listener) }
    }

    LaunchedEffect(Unit) {
        // Signed in: the SIP service signs in with the saved credentials, as after a registration
        context.startService(Intent(context, VoipService::class.java))
        // The push token is registered only when a user number is stored.
        CredentialsManager.getUserNumber(context)?.let { registerTokenIfPresent(PushTokenHolder.token, it) }
    }

    val callInfo by CallManager.callInfo.collectAsState()
    LaunchedEffect(callInfo.state) {
        // The wake flags stay on for every call state except IDLE.
        activity?.updateWakeFlags(callInfo.state != CallScreenState.IDLE)
    }

    // Back closes group creation or settings; no other screen gets a handler here.
    BackHandler(enabled = showCreateGroup || showSettings) {
        showCreateGroup = false
        showSettings = false
    }

    val chat = openChat
    // The order of the branches sets the priority. Example: a call that arrives while a chat is
    // open shows CallScreen; openChat is kept, so the chat comes back once the state is IDLE
    // again.
    when {
        callInfo.state != CallScreenState.IDLE -> CallScreen(callInfo, contactsViewModel)
        chat != null -> ConversationScreen(
            contactNumber = chat.first,
            contactName = chat.second,
            application = application,
            onDismiss = { openChat = null },
            onPickAvatar = onPickAvatar,
            isDark = isDark,
            refreshAvatarTrigger = refreshAvatarTrigger
        )
        showCreateGroup -> CreateGroupScreen(
            viewModel = contactsViewModel,
            onBack = { showCreateGroup = false },
            onGroupCreated = { groupId, name ->
                showCreateGroup = false
                openChat = groupId to name
            },
            onPickAvatar = onPickAvatar
        )
        showSettings -> {
            SettingsScreen(isDark, onBack = { showSettings = false }, onAccountSettingsClick = { showAccountSettings = true })
            // The account dialog is drawn only over settings.
            if (showAccountSettings) AccountSettingsDialog(onDismiss = { showAccountSettings = false })
        }
        else -> {
            MainInterface(
                application = application,
                viewModel = contactsViewModel,
                isDark = isDark,
                tabIndex = tabIndex,
                onConversationClick = { number, name -> openChat = number to name },
                onCreateGroupClick = { showCreateGroup = true },
                onSearchClick = { showSearch = true },
                onSettingsClick = { showSettings = true },
                onLogout = onLogout
            )
            // The search dialog closes itself before it opens the chosen conversation.
            if (showSearch) SearchContactDialog(
                viewModel = contactsViewModel,
                onConversationClick = { number, name ->
                    showSearch = false
                    openChat = number to name
                },
                onDismiss = { showSearch = false }
            )
        }
    }
}
