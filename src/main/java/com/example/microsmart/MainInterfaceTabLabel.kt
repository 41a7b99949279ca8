/*
 * Renders one tab's title, in the primary color and bold when selected, otherwise in onSurface at
 * 60% opacity and normal weight.
 */
package com.example.microsmart

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun MainInterfaceTabLabel(
    selected: Boolean,
    title: String
) {
    // The small padding keeps the text clear of the rounded highlight that MainInterfaceTabRow
    // draws behind a selected tab.
    Text(
        text = title,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
    )
}
