/*
 * Supplies a DisposableEffectResult whose dispose performs no cleanup.
 */
package com.example.microsmart

import androidx.compose.runtime.DisposableEffectResult

class ConversationScreenOnDisposeResult : DisposableEffectResult {
    override fun dispose() {
        // do nothing
    }
}
