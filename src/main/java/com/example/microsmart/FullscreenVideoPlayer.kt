/*
 * Plays a given ExoPlayer full screen inside a black, screen-sized box through a wrapped media3
 * PlayerView, with a close button overlaid at the top right. The AndroidView factory builds the
 * PlayerView once and binds it to the player, while a player listener and the update block post
 * layout requests so the view re-measures when the video size changes or the first frame renders.
 * Closing only clears the shared fullscreenVideoState; the player is not stopped or released here.
 */
package com.example.microsmart

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

@Composable
fun FullscreenVideoPlayer(
    screenWidth: Dp,
    screenHeight: Dp,
    context: Context,
    exoPlayer: ExoPlayer,
    fullscreenVideoState: MutableState<Pair<String, Long>?>
) {
    Box(
        modifier = Modifier
            .size(width = screenWidth, height = screenHeight)
            .background(color = Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        AndroidView(
            factory = {
                PlayerView(context).apply {
                    this.player = exoPlayer
                    // Playback controls hide after 1000 ms without interaction.
                    controllerShowTimeoutMs = 1000
                    // The video is scaled to fit inside the view while keeping its aspect ratio.
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )

                    val playerView = this
                    val listener = object : Player.Listener {
                        override fun onVideoSizeChanged(videoSize: VideoSize) {
                            // Posting defers requestLayout to the view's message queue, so it runs
                            // on the UI thread after the callback and re-measures for the new
                            // size.
                            playerView.post { playerView.requestLayout() }
                        }
                        override fun onRenderedFirstFrame() {
                            playerView.post { playerView.requestLayout() }
                        }
                    }
                    // The listener is attached once, when the factory creates the view.
                    exoPlayer.addListener(listener)
                }
            },
            update = { view ->
                view.post { view.requestLayout() }
            },
            modifier = Modifier.fillMaxSize()
        )
        // Declared after the video, so the button is drawn on top of it.
        IconButton(
            onClick = { fullscreenVideoState.value = null },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp)
                .padding(top = 24.dp),
            content = { Icon(
                Icons.Default.Close,
                contentDescription = "Закрыть",
                tint = Color.White
            ) }
        )
    }
}
