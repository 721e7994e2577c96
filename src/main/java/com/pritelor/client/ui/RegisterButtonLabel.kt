package com.pritelor.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Register button content: shows a submitting label while busy. */
internal class RegisterButtonLabel(
    val busy: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        // Reading busy.value here recomposes the label when submission starts or finishes.
        Text(if (busy.value) "提交中…" else "注册")
    }
}
