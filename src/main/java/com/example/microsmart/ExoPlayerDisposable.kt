package com.example.microsmart

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * {@link DisposableEffectResult}, освобождающий {@link ExoPlayer}, когда
 * вызывается колбэк {@code onDispose} компонента {@code DisposableEffect}.
 *
 * @param exoPlayer экземпляр {@link ExoPlayer}, который будет освобождён вызовом {@link #dispose()}
 */
class ExoPlayerDisposable(
    private val exoPlayer: ExoPlayer
) : DisposableEffectResult {
    /**
     * The player must not be used after dispose runs, because release frees its resources.
     */
    override fun dispose() { exoPlayer.release() }
}
