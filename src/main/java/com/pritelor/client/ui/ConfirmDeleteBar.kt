/*
 * Provides the bottom bar used while selecting messages: a full-width button in the error color.
 * Pressing it does not delete anything. It only writes the chosen messages into confirmDelete, and
 * that state is read later.
 */
package com.pritelor.client.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pritelor.client.Message

/** 底栏：删除所选消息，所选消息先交给确认对话框。 */
@Composable
internal fun ConfirmDeleteBar(
    messages: State<List<Message>>,
    selected: MutableState<Set<String>>,
    confirmDelete: MutableState<List<Message>>,
) {
    // Inset padding keeps the button clear of the system navigation bar.
    Column(modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars)) {
        HorizontalDivider()
        // The filter keeps the current list's order and drops any selected key that no longer
        // matches a message. Because the button is disabled while nothing is selected, this bar
        // never writes an empty list from an empty selection.
        Button(
            onClick = { confirmDelete.value = messages.value.filter { selected.value.contains(it.key) } },
            enabled = selected.value.isNotEmpty(),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp).height(48.dp),
        ) { DeleteButtonLabel(selected) }
    }
}
