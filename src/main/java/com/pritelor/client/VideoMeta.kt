/*
 * Carries optional video metadata as nullable fields and maps them to and from a JSON object,
 * where a null field and an absent key mean the same thing.
 */
package com.pritelor.client

import org.json.JSONObject

data class VideoMeta(
    val thumb: String? = null,
    val duration: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val size: Long? = null
) {
    /**
     * Only non-null fields are written, so absent keys read back as null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        thumb?.let { put("thumb", it) }
        duration?.let { put("duration", it) }
        width?.let { put("width", it) }
        height?.let { put("height", it) }
        size?.let { put("size", it) }
    }

    companion object {
        fun from(j: JSONObject) = VideoMeta(
            thumb = j.optString("thumb").ifEmpty { null },
            duration = if (j.has("duration")) j.optLong("duration") else null,
            width = if (j.has("width")) j.optInt("width") else null,
            height = if (j.has("height")) j.optInt("height") else null,
            size = if (j.has("size")) j.optLong("size") else null
        )
    }
}
