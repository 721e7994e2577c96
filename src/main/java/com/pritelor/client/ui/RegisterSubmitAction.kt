/*
 * Wraps registration submission as a no-argument function object that keeps the scope, form states
 * and repository, and forwards them to registerSubmit on each call.
 */
package com.pritelor.client.ui

import androidx.compose.runtime.MutableState
import com.pritelor.client.ChatRepo
import kotlinx.coroutines.CoroutineScope

internal class RegisterSubmitAction(
    private val scope: CoroutineScope,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val confirm: MutableState<String>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val repo: ChatRepo,
    private val nickname: MutableState<String>,
    private val success: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Arguments follow constructor order, which must match registerSubmit's parameters;
        // several share the MutableState<String> type, so swapped arguments would still compile.
        registerSubmit(
            scope, username, password, confirm, error, busy, repo, nickname, success,
        )
    }
}
