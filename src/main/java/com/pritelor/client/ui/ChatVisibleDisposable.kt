/*
 * Clears the repository's chatVisible flag when the Compose effect that returned this result is
 * disposed.
 */
package com.pritelor.client.ui

import androidx.compose.runtime.DisposableEffectResult

import com.pritelor.client.ChatRepo

class ChatVisibleDisposable(private val repo: ChatRepo) : DisposableEffectResult {
    override fun dispose() {
        repo.chatVisible = false
    }
}
