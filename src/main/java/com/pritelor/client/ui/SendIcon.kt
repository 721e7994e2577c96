/*
 * Tints the send icon from the draft text. An empty or whitespace-only draft gets the outline
 * color, and any other draft gets the primary color. Only the icon's look changes here; sending is
 * not blocked.
 */
package com.pritelor.client.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 发送按钮图标。 */
@Composable
internal fun SendIcon(draft: MutableState<String>) {
    Icon(
        Icons.AutoMirrored.Filled.Send,
        "发送",
        tint = if (draft.value.isBlank()) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.primary
    )
}
