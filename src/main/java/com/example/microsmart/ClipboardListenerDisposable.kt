/*
 * Unregisters a primary-clip listener from the clipboard when the disposable effect holding this
 * result leaves composition.
 */
package com.example.microsmart

import android.content.ClipboardManager
import androidx.compose.runtime.DisposableEffectResult

private class ClipboardListenerDisposable(
    private val clipboard: ClipboardManager,
    private val listener: ClipboardManager.OnPrimaryClipChangedListener
) : DisposableEffectResult {
    override fun dispose() {
        clipboard.removePrimaryClipChangedListener(listener)
    }
}
