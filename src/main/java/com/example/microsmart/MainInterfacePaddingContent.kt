/*
 * Lays out the main screen inside the scaffold's inner padding. It shows a red warning banner
 * while ShieldMonitor reports NetworkProfile.WHITELIST_ACTIVE, then a tab row, then the screen for
 * the selected tab. The shared tabIndex state drives both the TabRow selection and the screen
 * choice below it, and it is also passed to MainInterfaceTabRow.
 */
package com.example.microsmart

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.microsmart.utils.NetworkProfile
import com.example.microsmart.utils.ShieldMonitor

class MainInterfacePaddingContent(
    private val isDark: Boolean,
    private val application: Application,
    private val onConversationClick: (String, String) -> Unit,
    private val viewModel: ContactsViewModel,
    private val tabIndex: MutableState<Int>,
    private val tabs: List<String>
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Column(modifier = Modifier.padding(innerPadding)) {
            // collectAsState subscribes to the networkProfile flow, so the banner appears or
            // disappears on recomposition whenever the profile changes.
            val netProfile = ShieldMonitor.networkProfile.collectAsState().value
            if (netProfile == NetworkProfile.WHITELIST_ACTIVE) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFE53935))
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The align(Alignment.Center) modifier overrides the Box's TopStart
                    // contentAlignment, so the warning text is centered in the banner.
                    Text(
                        text = "⚠️ Включены белые списки оператора (сеть ограничена)",
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // In dark mode the tab row uses a fixed dark navy; in light mode it uses the theme
            // surface colour.
            val tabRowBg = if (isDark) Color(0xFF0F253F) else MaterialTheme.colorScheme.surface
            // The empty indicator and divider lambdas draw nothing. Reading tabIndex.value here
            // makes the row recompose when the selection changes.
            TabRow(
                selectedTabIndex = tabIndex.value,
                containerColor = tabRowBg,
                indicator = {},
                divider = {},
                tabs = { MainInterfaceTabRow(tabs, tabIndex) }
            )

            // Index 0 shows recents and index 1 shows contacts; any other value leaves the area
            // below the tab row empty.
            when (tabIndex.value) {
                0 -> RecentsScreen(application = application, onConversationClick = onConversationClick)
                1 -> ContactsScreen(viewModel, onConversationClick)
            }
        }

    }
}
