package com.pritelor.client.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pritelor.client.ChatRepo
import com.pritelor.client.ConnState
import com.pritelor.client.Message
import com.pritelor.client.User

/**
 * Material3 marks TopAppBar as experimental, so this opt-in is required.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatScreenContent(
    selecting: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    messages: State<List<Message>>,
    user: User,
    conn: State<ConnState>,
    autoDelete: State<Long>,
    menu: MutableState<Boolean>,
    repo: ChatRepo,
    showAutoDelete: MutableState<Boolean>,
    showServer: MutableState<Boolean>,
) {
    // Selection mode replaces the whole bar, so the ⋮ menu cannot be opened while selecting.
    if (selecting.value) {
        TopAppBar(
            title = { SelectionTitle(selected) },
            navigationIcon = { SelectionCloseButton(selecting, selected) },
            actions = { SelectionBarActions(messages, selected) },
        )
    } else {
        // Returning from selection mode brings the normal bar and its menu back.
        TopAppBar(
            title = { NormalTopBarTitle(user, conn, autoDelete) },
            actions = { TopBarActions(menu, selecting, repo, autoDelete, showAutoDelete, showServer) },
        )
    }
}
