/*
 * Renders one entry of a lazy chat list by index. It shows an optional time header, then a
 * selection circle while selecting, then the message row. The row's callbacks are small action
 * objects bound to the caller's MutableState holders. Selected keys, the selecting flag, viewer,
 * playing and actionFor are all shared with the caller, so writes made through them recompose the
 * surrounding screen. Messages still in the SENDING state cannot be selected or long-pressed.
 */
package com.pritelor.client.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pritelor.client.ChatRepo
import com.pritelor.client.Message
import com.pritelor.client.SendState

class MessageItemContent(
    private val items: List<Message>,
    private val reversed: List<Message>,
    private val selected: MutableState<Set<String>>,
    private val selecting: MutableState<Boolean>,
    private val server: String,
    private val repo: ChatRepo,
    private val viewer: MutableState<Any?>,
    private val playing: MutableState<String?>,
    private val actionFor: MutableState<Message?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // The earlier neighbour is read from reversed at index + 1, not from items, so the two
        // lists must line up by index; past the end getOrNull gives null and the header is shown.
        val prev = reversed.getOrNull(index + 1)
        // Only the SENDING state blocks selection and the long-press menu.
        val selectable = m.state != SendState.SENDING
        val picked = m.key in selected.value
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Time header when this is the first message or more than five minutes passed since the previous one.
            if (prev == null || m.createdAt - prev.createdAt > 5 * 60_000L) {
                // Worked case: a 300000 ms gap shows no header, but a 300001 ms gap does.
                Text(
                    formatTime(m.createdAt),
                    color = MaterialTheme.colorScheme.outline,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                if (selecting.value) {
                    SelectCircle(picked, selectable, Modifier.padding(end = 8.dp))
                }
                Box(contentAlignment = Alignment.TopStart, modifier = Modifier.weight(1f)) {
                    // onLongPress is null while selecting or for a sending message, so the action
                    // menu cannot open then.
                    MessageRow(
                        message = m,
                        serverUrl = server,
                        onImageClick = SetViewerLambda(viewer),
                        onVideoClick = SetPlayingLambda(playing),
                        onRetry = RetryMessageAction(repo, m),
                        onLongPress = if (selectable && !selecting.value) ShowActionLambda(m, actionFor) else null,
                    )
                    // This overlay matches the message's size and sits above MessageRow, so in
                    // selection mode a tap toggles the key; it is disabled for sending messages.
                    if (selecting.value) {
                        Box(
                            Modifier.matchParentSize().clickable(
                                enabled = selectable,
                                onClick = SelectionToggle(selected, m),
                            )
                        )
                    }
                }
            }
        }
    }
}
