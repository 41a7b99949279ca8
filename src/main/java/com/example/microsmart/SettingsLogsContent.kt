package com.example.microsmart

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/**
 * Log panel of the settings screen: a fixed-height, scrolling list of
 * log lines in a monospace font.
 */
internal class SettingsLogsContent(
    private val isDark: Boolean,
    private val logs: State<List<String>>,
) {
    @Composable
    operator fun invoke() {
        // The fixed height gives the LazyColumn a bounded size to fill, so the panel never grows
        // with the log.
        Box(
            Modifier
                .fillMaxWidth()
                .height(400.dp)
                .background(
                    if (isDark) Color(0xFF070B11) else Color(0xFFF5F5F5),
                    RoundedCornerShape(8.dp),
                )
                .padding(8.dp),
        ) {
            val listState = rememberLazyListState()

            // Keep the newest line in view whenever the log grows.
            LaunchedEffect(logs.value.size) {
                // Without this guard an empty log would ask to scroll to index -1. The effect is
                // keyed on size, so swapping in a same-length list does not scroll.
                if (logs.value.isNotEmpty()) {
                    listState.animateScrollToItem(logs.value.size - 1)
                }
            }

            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
            ) {
                // Items have no key, so duplicate log lines are fine and rows are identified by
                // position.
                items(logs.value) { line ->
                    Text(
                        line,
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                        color = if (isDark) Color.LightGray else Color.DarkGray,
                    )
                }
            }
        }
    }
}
