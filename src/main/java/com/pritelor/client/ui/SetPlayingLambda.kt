package com.pritelor.client.ui

import androidx.compose.runtime.MutableState

/** Marks the given id as the one currently playing. */
internal class SetPlayingLambda(private val playingDelegate: MutableState<String?>) : Function1<String, Unit> {
    /**
     * The id is non-null, so this replaces the playing id but never clears it.
     */
    override fun invoke(id: String) {
        playingDelegate.value = id
    }
}
