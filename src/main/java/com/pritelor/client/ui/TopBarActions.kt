/*
 * Provides the "⋮" overflow menu for the normal top bar. The button opens the menu. Each item
 * first closes the menu, then either raises a caller-owned flag (selection mode, the auto-delete
 * dialog, the server dialog) or calls ChatRepo directly. Closing the menu first keeps it from
 * reappearing when the screen recomposes.
 */
package com.pritelor.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp
import com.pritelor.client.ChatRepo

/** 顶部“⋮”菜单锚点。 */
@Composable
internal fun RowScope.TopBarActions(
    menu: MutableState<Boolean>,
    selecting: MutableState<Boolean>,
    repo: ChatRepo,
    autoDelete: State<Long>,
    showAutoDelete: MutableState<Boolean>,
    showServer: MutableState<Boolean>,
) {
    IconButton(onClick = { menu.value = true }) { Text("⋮", fontSize = 24.sp) }
    // Dismissing the menu with an outside tap or back resets menu, so the next tap on "⋮" opens it
    // again.
    DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
        DropdownMenuItem(text = { Text("选择消息") }, onClick = {
            menu.value = false; selecting.value = true
        })
        DropdownMenuItem(text = { Text("自动删除消息") }, onClick = {
            menu.value = false; showAutoDelete.value = true
        })
        // This clears the whole list right away, with no confirmation step. Deleting a selection
        // instead goes through confirmDelete in ConfirmDeleteBar.
        DropdownMenuItem(text = { Text("清空全部消息") }, onClick = {
            menu.value = false; repo.clearMessages()
        })
        DropdownMenuItem(text = { Text("断开并返回登录") }, onClick = {
            menu.value = false; repo.logout()
        })
        HorizontalDivider()
        DropdownMenuItem(text = { Text("服务地址") }, onClick = {
            menu.value = false; showServer.value = true
        })
    }
}
