/*
 * Edits the server address in a dialog. Saving stores the text in prefs, looks up the host's IP
 * address in the background and stores that too. It then calls repo.onServerChanged, and only
 * after that closes the dialog. Cancel closes without touching prefs.
 */
package com.pritelor.client.ui

import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.pritelor.client.ChatRepo
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 服务地址：保存后解析主机地址并重连。 */
@Composable
fun ServerDialog(repo: ChatRepo, onDismiss: () -> Unit) {
    // Seeded from prefs once; edits stay local until Save.
    var url by remember { mutableStateOf(repo.prefs.serverUrl) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("服务地址") },
        text = {
            OutlinedTextField(url, { url = it }, label = { Text("服务器地址") }, singleLine = true)
        },
        confirmButton = {
            TextButton({
                // Written before the lookup, so the host is read back from the new address.
                repo.prefs.serverUrl = url
                scope.launch {
                    // The lookup blocks, so it runs off the main thread; null when it fails.
                    val host = Uri.parse(repo.prefs.serverUrl).host
                    // Text with no host, such as "chat server", stores null without a lookup.
                    repo.prefs.resolvedIp = withContext(Dispatchers.IO) {
                        host?.let { runCatching { InetAddress.getByName(it).hostAddress }.getOrNull() }
                    }
                    // Called after resolvedIp is stored, so the repo sees both new values.
                    repo.onServerChanged()
                    // The dialog stays open during the lookup and closes only after it.
                    onDismiss()
                }
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
    )
}
