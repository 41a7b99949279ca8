/*
 * Shows the settings list and the dialogs it opens: theme choice, tunnel mode, pasting a VLESS
 * link, and the account dialog. Expandable panels show the Xray and SIP logs. Every flag and text
 * field is remembered state inside SettingsScreen, and the dialogs are drawn after the scaffold so
 * they appear over it. The theme is read and changed through composition locals. The tunnel mode
 * is read once from XrayConfigStorage and then updated through TunnelModeOptions. Xray logs stream
 * live from XrayManager, while SIP logs are loaded on demand.
 */
package com.example.microsmart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.microsmart.ui.theme.LocalThemeSetting
import com.example.microsmart.ui.theme.LocalThemeUpdater
import com.example.microsmart.utils.XrayConfigStorage
import com.example.microsmart.utils.XrayManager
import kotlinx.coroutines.launch

/**
 * The keys are the stored theme values that isDarkTheme reads; the list order is the order of the
 * entries in the theme dialog.
 */
private val themes = listOf("sand" to "Песочная", "light" to "Светлая", "dark" to "Тёмная", "system" to "Системная")

/** Theme, tunnel mode, the VLESS link, account settings and the Xray and SIP logs. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(isDark: Boolean, onBack: () -> Unit, onAccountSettingsClick: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val themeSetting = LocalThemeSetting.current
    val updateTheme = LocalThemeUpdater.current
    val showThemeDialog = remember { mutableStateOf(false) }
    // Read once; after that, TunnelModeOptions receives this state, so the row label follows
    // whatever it writes.
    val tunnelMode = remember { mutableStateOf(XrayConfigStorage.getTunnelMode(context)) }
    val showModeDialog = remember { mutableStateOf(false) }
    val showVlessDialog = remember { mutableStateOf(false) }
    val vlessInputText = remember { mutableStateOf("") }
    val vlessErrorMsg = remember { mutableStateOf("") }
    val showXrayLogs = remember { mutableStateOf(false) }
    val showSipLogs = remember { mutableStateOf(false) }
    // collectAsState without an initial value works on a StateFlow, so the panel updates live as
    // log lines arrive.
    val xrayLogs = XrayManager.xrayLogs.collectAsState()
    val sipLogs = remember { mutableStateOf("") }
    // Keyed on the toggle, so the SIP log is read again each time the panel opens; closing the
    // panel does nothing.
    LaunchedEffect(showSipLogs.value) { if (showSipLogs.value) loadSipLogs(sipLogs) }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Настройки") }, navigationIcon = { CreateGroupBackButtonContent(onBack) }) }
    ) { innerPadding ->
        Column(Modifier.padding(innerPadding).verticalScroll(rememberScrollState())) {
            // A setting not found in the list shows the system label, just as isDarkTheme falls
            // back to the system theme.
            SettingsRow("Тема", themes.firstOrNull { it.first == themeSetting }?.second ?: "Системная") { showThemeDialog.value = true }
            // Every value other than whole_phone gets the app-only label.
            SettingsRow("Режим туннеля", if (tunnelMode.value == "whole_phone") "Весь телефон (VPN)" else "Только Chatline") {
                showModeDialog.value = true
            }
            // The input and the error are cleared on each opening, so text from a previous attempt
            // never shows.
            SettingsRow("Конфигурация VLESS", "Вставить ссылку vless://") {
                vlessInputText.value = ""
                vlessErrorMsg.value = ""
                showVlessDialog.value = true
            }
            SettingsRow("Настройки аккаунта", "Имя, номер, баланс, ссылки") { onAccountSettingsClick() }
            SettingsRow("Логи Xray", if (showXrayLogs.value) "Скрыть" else "Показать") { showXrayLogs.value = !showXrayLogs.value }
            if (showXrayLogs.value) {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    // SettingsLogsContent returns a composable, and it is invoked at once.
                    SettingsLogsContent(isDark, xrayLogs)()
                    TextButton(onClick = { XrayManager.clearLogs() }) { Text("Очистить логи Xray") }
                }
            }
            SettingsRow("Логи SIP", if (showSipLogs.value) "Скрыть" else "Показать") { showSipLogs.value = !showSipLogs.value }
            if (showSipLogs.value) {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    SipLogsContent(isDark, sipLogs)()
                    // The log is cleared before the reload is launched, so the reload reads the
                    // emptied log.
                    TextButton(onClick = {
                        SipLogger.clear()
                        scope.launch { loadSipLogs(sipLogs) }
                    }) { Text("Очистить логи SIP") }
                }
            }
        }
    }

    if (showThemeDialog.value) {
        AlertDialog(
            onDismissRequest = { showThemeDialog.value = false },
            title = { Text("Тема") },
            text = {
                Column {
                    // The row and the radio button share one action, which applies the theme and
                    // closes the dialog; there is no confirm button, so picking an entry is the
                    // confirmation.
                    themes.forEach { (value, label) ->
                        val choose = {
                            updateTheme(value)
                            showThemeDialog.value = false
                        }
                        Row(Modifier.fillMaxWidth().clickable(onClick = choose), verticalAlignment = Alignment.CenterVertically) {
                            // Marks the entry that equals the current setting; no entry is marked
                            // if the setting is not in the list.
                            RadioButton(selected = themeSetting == value, onClick = choose)
                            Text(label)
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { SettingsThemeButton(showThemeDialog)() }
        )
    }

    if (showModeDialog.value) {
        // TunnelModeOptions receives both the mode state and the dialog flag, and there is no
        // confirm button.
        AlertDialog(
            onDismissRequest = { showModeDialog.value = false },
            title = { Text("Режим туннеля") },
            text = { TunnelModeOptions(context, tunnelMode, showModeDialog) },
            confirmButton = {}
        )
    }

    if (showVlessDialog.value) {
        AlertDialog(
            onDismissRequest = { showVlessDialog.value = false },
            title = { Text("Конфигурация VLESS") },
            text = {
                Column {
                    // Any edit clears the error, so the message never refers to older text.
                    OutlinedTextField(
                        value = vlessInputText.value,
                        onValueChange = {
                            vlessInputText.value = it
                            vlessErrorMsg.value = ""
                        },
                        label = { Text("vless://…") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Of the writers shown, only VlessSubmitButton, which receives vlessErrorMsg,
                    // can set a non-empty message.
                    if (vlessErrorMsg.value.isNotEmpty()) {
                        Text(vlessErrorMsg.value, color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = { VlessSubmitButton(context, vlessInputText, showVlessDialog, vlessErrorMsg)() },
            dismissButton = { VpnControlRow(context, showVlessDialog)() }
        )
    }
}

@Composable
private fun SettingsRow(title: String, value: String, onClick: () -> Unit) {
    // Each row is a clickable title over its current value, followed by a divider.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(title, fontWeight = FontWeight.Bold)
        Text(value, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}

/** Name, number, balance, referral links and the VLESS link; the profile is fetched on open. */
@Composable
fun AccountSettingsDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The name and number are read from CredentialsManager on each composition and passed as empty
    // text when they are not stored.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp)) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = 16.dp, top = 8.dp)) {
                    Text("Настройки аккаунта", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    AccountSettingsCloseButton(onDismiss)
                }
                AccountSettingsContent(
                    context,
                    CredentialsManager.getUserName(context) ?: "",
                    CredentialsManager.getUserNumber(context) ?: ""
                )
            }
        }
    }
}
