/*
 * Reads a video's byte size, duration, display dimensions and a JPEG cover from a content URI, and
 * formats durations as m:ss. info reads the size first, so the size survives metadata failures.
 */
package com.pritelor.client

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns

/** 视频工具:抽帧作封面、读时长/尺寸/大小 */
object VideoUtil {

    /** 单文件上限 = 100MB */
    const val MAX_BYTES = 100L * 1024 * 1024
    data class Info(val cover: ByteArray?, val durationMs: Long?, val width: Int?, val height: Int?, val size: Long)

    /** 取 content: URI 的字节大小(查不到返回 -1) */
    fun size(context: Context, uri: Uri): Long {
        /**
         * The provider's size column wins; a null value or missing row falls through to the
         * descriptor length.
         */
        context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) return c.getLong(0)
            }
        return context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
            ?: -1L
    }

    fun info(context: Context, uri: Uri): Info {
        val size = size(context, uri)
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(context, uri)
            val duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
            val w = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull()
            val h = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull()
            val rot = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull() ?: 0
            // A rotation of 90 or 270 swaps the axes, so a 1920x1080 stream reports as 1080x1920.
            val (vw, vh) = if (rot == 90 || rot == 270) h to w else w to h

            // Tries the sync frame nearest 500,000 microseconds, else the retriever's default
            // frame.
            val frame = mmr.getFrameAtTime(500_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: mmr.getFrameAtTime()
            val cover = frame?.let { ImageUtil.jpeg(it, 640, 80) }
            Info(cover, duration, vw, vh, size)
        } catch (e: Exception) {
            Info(null, null, null, null, size)
        } finally {
            // Release errors are swallowed so they cannot replace the returned Info.
            runCatching { mmr.release() }
        }
    }

    fun formatDuration(ms: Long?): String {
        if (ms == null) return ""
        // Rounds to the nearest second: 59,500 ms gives 60 s, printed 1:00; minutes never wrap
        // into hours.
        val sec = (ms + 500) / 1000
        return "%d:%02d".format(sec / 60, sec % 60)
    }
}
