/*
 * Emits one Tab per title and uses each title's list position as its index. Tapping a tab writes
 * that index into the shared tabIndex state, which recomposes every tab so the matching one shows
 * as selected. The tabs are emitted with no wrapping layout of their own.
 */
package com.example.microsmart

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun MainInterfaceTabRow(
    tabs: List<String>,
    tabIndex: MutableState<Int>
) {
    // An empty list emits nothing, and an index outside 0 until tabs.size leaves every tab
    // unselected.
    tabs.forEachIndexed { index, title ->
        val isSelected = tabIndex.value == index
        // Clip comes before background, so the 15% primary tint fills a 24.dp rounded pill rather
        // than a rectangle.
        Tab(
            selected = isSelected,
            onClick = { tabIndex.value = index },
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(
                    when {
                        isSelected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                        else -> Color.Transparent
                    }
                ),
            text = { MainInterfaceTabLabel(isSelected, title) }
        )
    }
}
