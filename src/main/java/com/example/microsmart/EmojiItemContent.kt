/*
 * Draws one emoji of a lazy list as large clickable text, and tapping it appends that emoji to the
 * shared text input state.
 */
package com.example.microsmart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class EmojiItemContent(
    private val emojis: List<String>,
    private val textState: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index comes from the enclosing items call and must lie within emojis, or the lookup
        // throws.
        val emoji = emojis[index]
        // Each tap appends the emoji at the end of the text, not at a cursor position, so tapping
        // the same emoji twice adds it twice.
        Text(text = emoji, modifier = Modifier
            .clickable(onClick = {
                textState.value = textState.value + emoji
            })
            .padding(all = 8.dp), fontSize = 28.sp)
    }
}
