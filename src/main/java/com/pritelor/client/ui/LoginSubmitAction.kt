/*
 * Wraps login submission as a no-argument function object that holds the scope, the shared form
 * states and the repository, so a button can call it directly.
 */
package com.pritelor.client.ui

import androidx.compose.runtime.MutableState
import com.pritelor.client.ChatRepo
import kotlinx.coroutines.CoroutineScope

internal class LoginSubmitAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val error: MutableState<String>,
    private val repo: ChatRepo,
) : () -> Unit {
    override fun invoke() {
        // Passes the state holders rather than their values, so loginSubmit reads the latest field
        // contents.
        loginSubmit(scope, busy, username, password, error, repo)
    }
}
