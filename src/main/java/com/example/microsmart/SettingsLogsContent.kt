/*
 * Two composable panels show log text in a 400dp rounded box and scroll to the last line as the
 * log grows. SettingsLogsContent reads a list of lines and animates the scroll. SipLogsContent
 * splits one string on newlines and jumps without animation. Each panel's effect is keyed on the
 * line count, so a change in content alone does not move the view.
 */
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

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
        // The background is applied before the padding, so the colour fills the rounded area and
        // the text sits 8dp inside it.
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
                // The guard stops an empty list from asking for index -1.
                if (logs.value.isNotEmpty()) {
                    // With 5 lines this targets index 4; if the count changes mid-animation, the
                    // effect restarts with the new key.
                    listState.animateScrollToItem(logs.value.size - 1)
                }
            }

            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
            ) {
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

// SIP debug log viewer: one list row per log line.
class SipLogsContent(
    private val isDark: Boolean,
    private val sipLogs: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        val bg = if (isDark) Color(0xFF070B11) else Color(0xFFF5F5F5)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(400.dp)
                .background(bg, RoundedCornerShape(8.dp))
                .padding(8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            val listState = rememberLazyListState()
            // The split runs on every recomposition and always yields at least one entry, so an
            // empty string gives one blank row. "a\nb\n" gives three rows, the last one blank.
            val lines = sipLogs.value.split("\n")
            // Re-run whenever the number of log lines changes
            LaunchedEffect(lines.size) {
                if (lines.isNotEmpty()) {
                    // This jumps straight to the last entry, which after a trailing newline is the
                    // blank row.
                    listState.scrollToItem(lines.size - 1)
                }
            }
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                items(lines) { line ->
                    Text(
                        text = line,
                        color = if (isDark) Color.White else Color.Black
                    )
                }
            }
        }
    }
}
