/*
 * Builds the action row of the app's top bar: a country badge, a VPN toggle, a search button and
 * an overflow menu with settings and logout. It reads live state from ShadowsocksHelper,
 * ShieldMonitor and LinphoneManager flows through collectAsState, so the row recomposes whenever
 * any of them emits. The menu and logout-dialog flags are MutableState objects the caller creates
 * and passes in, so they persist across recompositions of this row. Confirming logout runs a fixed
 * teardown sequence in the caller's coroutine scope, and only then calls onLogout.
 */
package com.example.microsmart

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import com.example.microsmart.utils.ShadowsocksHelper
import com.example.microsmart.utils.ShieldMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.linphone.core.RegistrationState

/**
 * Implements TopAppBarContent with all behaviour injected: search and settings clicks go straight
 * to the callbacks. menuExpanded and showLogoutDialog are read and written here but owned by the
 * caller. isDark only picks the logout dialog's background.
 */
@OptIn(ExperimentalMaterial3Api::class)
class MainTopAppBarContent(
    private val context: Context,
    private val isDark: Boolean,
    private val coroutineScope: CoroutineScope,
    private val menuExpanded: MutableState<Boolean>,
    private val showLogoutDialog: MutableState<Boolean>,
    private val userNumber: String,
    private val onSearchClick: () -> Unit,
    private val onSettingsClick: () -> Unit,
    private val onLogout: () -> Unit
) : TopAppBarContent {

    @Composable
    override fun RowScope.Actions() {
        // The status is compared as a plain string, and both "CONNECTED" and "CONNECTING" count as
        // connected. The VPN icon therefore already shows the connected look while the connection
        // is still being set up; any other value, such as an empty one, counts as disconnected.
        val vpnStatusValue = ShadowsocksHelper.status.collectAsState().value
        val isConnected = vpnStatusValue == "CONNECTED" ||
                vpnStatusValue == "CONNECTING"

        // While this value is exactly "...", the badge below is not drawn at all; any other
        // string, even an empty one, produces a badge.
        val detectedCountry = ShieldMonitor.detectedCountry.collectAsState().value

        val regState = LinphoneManager.smoothRegistrationState.collectAsState().value
        // Ok, Failed and Progress each get a fixed colour. Every other registration state falls
        // back to gray, so the badge still shows with a neutral colour when registration is idle
        // or cleared.
        val statusColor = when (regState) {
            RegistrationState.Ok -> Color(0xFF4CAF50)
            RegistrationState.Failed -> Color(0xFFF44336)
            RegistrationState.Progress -> Color(0xFFFF9800)
            else -> Color.Gray
        }

        Row(
            modifier = Modifier.padding(start = 16.dp, end = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Selo do país detectado, na cor do estado do registro
            if (detectedCountry != "...") {
                // The same statusColor is used three times: 15% alpha for the fill, 30% for the
                // border and full strength for the text. The first padding comes before
                // background, so its 2dp gap sits outside the badge; the last padding comes after
                // border, so it spaces the text inside.
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier = Modifier
                        .padding(end = 2.dp)
                        .background(
                            color = statusColor.copy(alpha = 0.15f),
                            shape = RoundedCornerShape(6.dp)
                        )
                        .border(
                            width = 1.dp,
                            color = statusColor.copy(alpha = 0.3f),
                            shape = RoundedCornerShape(6.dp)
                        )
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(
                        text = detectedCountry,
                        color = statusColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // Tunnel health is collected separately from the status string, so the icon can tell a
            // connected but non-working tunnel apart from a working one.
            val isTunnelWorking = ShieldMonitor.isTunnelWorking().collectAsState().value
            // The toggle works only when context is actually a MainActivity. With any other
            // Context the safe cast yields null and the click does nothing.
            IconButton(
                onClick = { val activity = context as? MainActivity; activity?.toggleVpnWithPermissionCheck() }
            ) {
                // Receives both the string-derived connection flag and the tunnel-health flag; how
                // they combine into a picture is decided by VpnIcon.
                VpnIcon(
                    isConnected = isConnected,
                    context = context,
                    isTunnelWorking = isTunnelWorking
                )
            }
        }


        IconButton(onClick = onSearchClick) {
            Icon(
                Icons.Default.Search,
                "Search",
                tint = MaterialTheme.colorScheme.onSurface
            )

        }

        // Wrapping the button and the DropdownMenu in one Box makes the menu open anchored to the
        // overflow button.
        Box(contentAlignment = Alignment.TopStart) {

            // Only sets the shared flag; the menu appears on the next recomposition because
            // DropdownMenu reads menuExpanded.value.
            IconButton(
                onClick = { menuExpanded.value = true }
            ) {
                Icon(
                    Icons.Default.MoreVert,
                    "Menu",
                    tint = MaterialTheme.colorScheme.onSurface
                )
            }

            // The border and the menu shape use the same 12dp corner radius, so the outline
            // follows the rounded container; tapping outside clears the flag through
            // onDismissRequest.
            DropdownMenu(
                expanded = menuExpanded.value,
                onDismissRequest = { menuExpanded.value = false },
                modifier = Modifier.border(
                    1.dp,
                    MaterialTheme.colorScheme.outlineVariant,
                    RoundedCornerShape(12.dp)
                ),
                shape = RoundedCornerShape(12.dp),
                containerColor = MaterialTheme.colorScheme.surface
            ) {

                // Each menu item clears menuExpanded before acting, so the menu is not left open
                // behind the settings screen or the logout dialog.
                MenuItemWithIcon(
                    icon = Icons.Default.Settings,
                    text = "Configurações",
                    onClick = {
                        menuExpanded.value = false
                        onSettingsClick()
                    }
                )

                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = MaterialTheme.colorScheme.onSurface
                        .copy(alpha = 0.12f)
                )

                // Choosing logout does not log out here; it only closes the menu and raises
                // showLogoutDialog, so the real teardown needs the dialog's confirmation.
                MenuItemWithIcon(
                    icon = Icons.Default.Logout,
                    text = "Sair da conta",
                    iconTint = Color(0xFFE05757),
                    textColor = Color(0xFFE05757),
                    onClick = {
                        menuExpanded.value = false
                        showLogoutDialog.value = true
                    }
                )
            }

            // The dialog is driven only by showLogoutDialog. Dismissing it by tapping outside or
            // pressing Cancel clears the flag without touching any session state.
            if (showLogoutDialog.value) {
                AlertDialog(
                    onDismissRequest = { showLogoutDialog.value = false },

                    title = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Default.Logout,
                                tint = Color(0xFFE05757),
                                contentDescription = null,
                                modifier = Modifier.size(20.dp)
                            )

                            Spacer(Modifier.width(8.dp))

                            Text(
                                "Sair da conta",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.Bold,
                                fontSize = 18.sp
                            )
                        }
                    },

                    text = {
                        Text(
                            "Deseja sair ?\n\n" +
                                    "Número: $userNumber\n\n" +
                                    "Seu perfil será off-line em outros dispositivos.",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 15.sp
                        )
                    },

                    confirmButton = {
                        Button(
                            onClick = {
                                coroutineScope.launch {
                                    // The steps run in order inside one launched coroutine: stop
                                    // sync, log out of Linphone, cancel the keep-alive work, store
                                    // sync_active as false, call onLogout, then hide the dialog.
                                    // If any step throws, the later ones are skipped, including
                                    // onLogout and closing the dialog.
                                    SyncManager.stopSync()
                                    LinphoneManager.logout()
                                    KeepAliveWorker.cancelKeepAlive(context)
                                    // Writes the false flag to the private "app_config"
                                    // preferences through the core-ktx edit helper, which applies
                                    // the change asynchronously by default.
                                    context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit { putBoolean("sync_active", false) }
                                    onLogout()
                                    // The dialog is hidden only after onLogout returns, so it
                                    // stays visible for the whole teardown.
                                    showLogoutDialog.value = false
                                }
                            },

                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFE05757),
                                contentColor = Color.White
                            )
                        ) {
                            Text(
                                "Sim, sair",
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    },

                    dismissButton = {
                        TextButton(
                            onClick = {
                                showLogoutDialog.value = false
                            }
                        ) {
                            // Cancel only clears the dialog flag; sync, registration and
                            // keep-alive are left running.
                            Text(
                                "Cancelar",
                                color = MaterialTheme.colorScheme.onSurface
                                    .copy(alpha = 0.6f)
                            )
                        }
                    },

                    shape = RoundedCornerShape(24.dp),
                    containerColor =
                        if (isDark) Color(0xFF0C1625)
                        else MaterialTheme.colorScheme.surface
                )
            }
        }
    }
}
