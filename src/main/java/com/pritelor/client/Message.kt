package com.pritelor.client

import android.net.Uri
import org.json.JSONObject

data class Message(
    val id: Long?,            // server id (null while still pending)
    val clientId: String?,    // client id used for dedupe/retry matching
    val sender: String,       // "user" for own messages
    val type: String,         // "text" | "image" | "video"
    val content: String,      // text, server media URL, or local file Uri (while uploading)
    val createdAt: Long,
    val readByUser: Boolean = true,
    val readByAdmin: Boolean = false,
    val localUri: Uri? = null, // picked file not uploaded yet
    val state: SendState = SendState.SENT,
    val meta: VideoMeta? = null,
    val localThumb: Uri? = null, // local thumbnail for gallery-picked videos
    val progress: Float? = null, // upload 0..1; null when not uploading
) {
    val key: String get() = clientId ?: "$id"
    val mine: Boolean get() = sender == "user"

    companion object {
        fun from(j: JSONObject) = Message(
            id = j.getLong("id"),
            clientId = null,
            sender = j.getString("sender"),
            type = j.getString("type"),
            content = j.getString("content"),
            createdAt = j.getLong("createdAt"),
            readByUser = j.optBoolean("readByUser", true),
            readByAdmin = j.optBoolean("readByAdmin", false),
            meta = j.optJSONObject("meta")?.let { VideoMeta.from(it) },
        )
    }
}
