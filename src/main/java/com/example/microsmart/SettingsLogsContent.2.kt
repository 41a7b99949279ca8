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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Debug logs viewer: one list row per log line.
class SettingsLogsContent(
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
            // Remembered so the scroll position survives recomposition when the log text changes.
            val listState = rememberLazyListState()
            // Reading the state here recomposes on every log update. An empty log still gives one
            // blank row, since split returns at least one element.
            val lines = sipLogs.value.split("\n")
            // Re-run whenever the number of log lines changes
            LaunchedEffect(lines.size) {
                if (lines.isNotEmpty()) {
                    // Jumps to the newest line. Text appended to the last line without a newline
                    // keeps the count, so it does not scroll.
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
