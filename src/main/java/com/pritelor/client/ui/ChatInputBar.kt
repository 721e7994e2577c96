/*
 * Renders the chat composer: a divider above a row holding a gallery button, a camera button, a
 * text field and a send button. The draft lives in a MutableState owned by the caller, so the
 * field reads it, each edit writes the capped text back, and sending clears it. The gallery button
 * starts the passed-in media picker, and the camera button only calls onCamera. Sending hands the
 * draft to ChatRepo.sendText.
 */
package com.pritelor.client.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pritelor.client.ChatRepo

/** The message-sending controls: gallery and camera buttons, the draft field
 *  and the send button. */
@Composable
internal fun ChatInputBar(
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    onCamera: () -> Unit,
    draftState: MutableState<String>,
    repo: ChatRepo,
) {
    // Delegating to the caller's state means every edit made here is visible to the caller and
    // outlives any recomposition of this composable.
    var draft by draftState
    Column(
        // Lift the bar above both the on-screen keyboard and the gesture bar,
        // whichever is taller.
        modifier = Modifier.windowInsetsPadding(
            WindowInsets.ime.union(WindowInsets.navigationBars)
        )
    ) {
        HorizontalDivider()
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Limits the system picker to images and videos; the chosen Uri, or null if cancelled,
            // goes to the callback registered with the launcher, not to this code.
            IconButton(onClick = {
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            }) { Icon(Icons.Filled.Image, contentDescription = "Gallery") }
            IconButton(onClick = onCamera) {
                Icon(Icons.Filled.PhotoCamera, contentDescription = "Camera")
            }
            // A paste that would make the draft 6000 characters long keeps only the first 5000.
            // The weight gives the field all width left between the buttons, and its height grows
            // with the text up to 140dp.
            TextField(
                value = draft,
                // Cap the draft at 5000 characters.
                onValueChange = { draft = it.take(5000) },
                placeholder = {
                    Text("Message")
                },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(max = 140.dp),
                shape = RoundedCornerShape(20.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            // The draft is read before it is cleared; swapping the two steps would send an empty
            // string. Whitespace-only drafts cannot be sent, but any other text is sent untrimmed.
            IconButton(
                onClick = { repo.sendText(draft); draft = "" },
                enabled = draft.isNotBlank(),
            ) {
                // The tint repeats the enabled test, so the icon shows the primary colour exactly
                // when a tap would send.
                Icon(
                    Icons.AutoMirrored.Filled.Send,
                    contentDescription = "Send",
                    tint = if (draft.isNotBlank()) MaterialTheme.colorScheme.primary else LocalContentColor.current,
                )
            }
        }
    }
}
