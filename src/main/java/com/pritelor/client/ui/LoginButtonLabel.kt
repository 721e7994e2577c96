/*
 * Renders the login button's inner content as a RowScope extension. While the shared busy flag is
 * true it shows a small progress spinner, and otherwise it shows the text label.
 */
package com.pritelor.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Login button content: a progress spinner while busy, otherwise the label. */
internal class LoginButtonLabel(
    val busy: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        // Reading busy.value inside this composable makes Compose recompose the content whenever
        // the flag changes, so the swap needs no other trigger.
        if (busy.value) {
            // The 20 dp height and 2 dp stroke keep the spinner small within the row, and it is
            // drawn in the theme's onPrimary colour.
            CircularProgressIndicator(
                modifier = Modifier.height(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text("登录")
        }
    }
}
