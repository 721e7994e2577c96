/*
 * Releases the wrapped ExoPlayer when the Compose effect that returned this result leaves
 * composition.
 */
package com.pritelor.client.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerReleaseDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
