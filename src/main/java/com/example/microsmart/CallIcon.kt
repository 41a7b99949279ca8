/*
 * Shows the Material call icon with a spoken description for accessibility.
 */
package com.example.microsmart

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun CallIcon() {
    Icon(Icons.Default.Call, contentDescription = "Позвонить")
}
