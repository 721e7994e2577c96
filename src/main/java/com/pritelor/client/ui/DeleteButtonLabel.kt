/*
 * The count appears only when something is selected: none gives 删除, and 2 selected gives 删除（2）.
 */
package com.pritelor.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 底栏“删除”按钮标签。 */
@Composable
internal fun RowScope.DeleteButtonLabel(
    selected: MutableState<Set<String>>,
) {
    Text(
        if (selected.value.isEmpty()) "删除"
        else "删除（${selected.value.size}）"
    )
}
