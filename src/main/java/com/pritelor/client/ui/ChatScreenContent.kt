/*
 * Draws the chat screen's top app bar in one of two forms, chosen by the caller-owned selecting
 * flag. In selection mode it shows the number of selected messages, a close button and a
 * select-all toggle, all keyed by each message's key. Otherwise it shows the user's nickname and
 * connection label, with the overflow menu from TopBarActions. Every piece of state is hoisted, so
 * these composables only read and write the caller's MutableState objects, and recomposition swaps
 * the bar.
 */
package com.pritelor.client.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pritelor.client.ChatRepo
import com.pritelor.client.ConnState
import com.pritelor.client.Message
import com.pritelor.client.User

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
    // Only one TopAppBar is composed at a time. The menu item "选择消息" in TopBarActions sets
    // selecting to true, which switches to this branch.
    if (selecting.value) {
        TopAppBar(
            title = { SelectionTitle(selected) },
            navigationIcon = { SelectionCloseButton(selecting, selected) },
            actions = { SelectionBarActions(messages, selected) },
        )
    } else {
        TopAppBar(
            title = { NormalTopBarTitle(user, conn, autoDelete) },
            actions = { TopBarActions(menu, selecting, repo, autoDelete, showAutoDelete, showServer) },
        )
    }
}

/** 多选标题：已选条数。 */
@Composable
internal fun SelectionTitle(selected: MutableState<Set<String>>) {
    Text("已选择 ${selected.value.size} 条")
}

/** 退出多选并清空所选。 */
@Composable
internal fun SelectionCloseButton(selecting: MutableState<Boolean>, selected: MutableState<Set<String>>) {
    // Selected is cleared along with selecting so that entering selection mode again starts with
    // nothing selected.
    IconButton({ selecting.value = false; selected.value = emptySet() }) {
        Icon(Icons.Filled.Close, contentDescription = "退出")
    }
}

/** 全选 / 取消全选。 */
@Composable
internal fun SelectionBarActions(messages: State<List<Message>>, selected: MutableState<Set<String>>) {
    val all = messages.value
    // The label reads as select-all-on once selected covers the list size, for example 3 of 3. An
    // empty message list always reads as off.
    val allOn = all.isNotEmpty() && selected.value.size >= all.size
    TextButton({
        // The action compares only counts. With 2 of 3 selected, every key is collected into a new
        // set. With 3 of 3, or with an empty list, selected becomes empty.
        selected.value = if (selected.value.size < all.size) all.mapTo(HashSet()) { it.key } else emptySet()
    }) { Text(if (allOn) "取消全选" else "全选") }
}

/** 昵称 + 连接状态。 */
@Composable
internal fun NormalTopBarTitle(user: User, conn: State<ConnState>, autoDelete: State<Long>) {
    Column {
        Text(user.nickname, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
        // The status line text comes from connLabel for the current connection state, in the
        // theme's outline color.
        Text(connLabel(conn.value), color = MaterialTheme.colorScheme.outline, fontSize = 13.sp)
    }
}
