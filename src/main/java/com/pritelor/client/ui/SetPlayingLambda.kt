package com.pritelor.client.ui

import androidx.compose.runtime.MutableState

/** Marks the given video URL as the one currently playing. */
internal class SetPlayingLambda(private val playing: MutableState<String?>) : Function1<String, Unit> {
    /**
     * The URL is non-null, so this replaces the playing URL but never clears it.
     */
    override fun invoke(url: String) {
        playing.value = url
    }
}
