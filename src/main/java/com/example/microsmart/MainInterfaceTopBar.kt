/*
 * Builds the Material 3 top app bar. The title slot shows MainInterfaceTopBarTitle with the
 * context and user number. The actions slot passes every other argument on to
 * MainInterfaceTopBarActions, so search, menu, settings, the logout dialog and logout are handled
 * there. The menu and dialog MutableStates are passed through as they are, so the actions read and
 * write state that the caller owns.
 */
package com.example.microsmart

import android.content.Context
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

/**
 * The opt-in is required because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainInterfaceTopBar(
    isDark: Boolean,
    context: Context,
    userNumber: String,
    onSearchClick: () -> Unit,
    menuExpanded: MutableState<Boolean>,
    onSettingsClick: () -> Unit,
    showLogoutDialog: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    onLogout: () -> Unit
) {
    // In dark mode the container uses a fixed ARGB color instead of the theme surface. The title
    // and action colors still come from the theme.
    TopAppBar(
        title = { MainInterfaceTopBarTitle(context, userNumber) },
        actions = {
            MainInterfaceTopBarActions(
                onSearchClick = onSearchClick,
                context = context,
                isDark = isDark,
                menuExpanded = menuExpanded,
                onSettingsClick = onSettingsClick,
                showLogoutDialog = showLogoutDialog,
                coroutineScope = coroutineScope,
                onLogout = onLogout,
                userNumber = userNumber
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = if (isDark) Color(0xFF0F253F) else MaterialTheme.colorScheme.surface,
            titleContentColor = MaterialTheme.colorScheme.primary,
            actionIconContentColor = MaterialTheme.colorScheme.onSurface
        )
    )
}
