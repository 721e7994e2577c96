/*
 * Uploads a queued message's media if needed, then sends it and swaps the server copy in for the
 * local one. Every intermediate result goes into the local copy through updateLocal, keyed by
 * clientId, so thumbnail, meta and progress show up as they arrive.
 */
package com.pritelor.client

import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 发送投递流水线（发图片 / 发视频）。
 * - 图片：读取并处理图片字节，再上传、发送消息。
 * - 视频：本地先取元数据 + 截封面显示，再上传封面与视频（带进度），最后发送消息。
 * 失败时把本地消息标记为发送失败。
 */
internal suspend fun ChatRepo.deliver(local: Message) {
    // clientId is required because it keys every updateLocal call and the final upsert.
    val clientId = local.clientId!!
    try {
        var content = local.content
        var meta = local.meta
        // Empty content means the media is not uploaded yet; non-empty content skips the upload.
        if (local.type == "image" && content.isEmpty()) {
            val (bytes, mime) = withContext(Dispatchers.IO) { ImageUtil.prepare(app, local.localUri!!) }
            content = api.upload(bytes, mime)
            updateLocal(clientId) { it.copy(content = content) }
        }
        if (local.type == "video" && content.isEmpty()) {
            val uri = local.localUri!!
            // Existing meta skips metadata extraction and the cover upload.
            if (meta == null) {
                val info = withContext(Dispatchers.IO) { VideoUtil.info(app, uri) }
                var cover: String? = null
                if (info.cover != null) {
                    // 把视频封面写成临时文件，供预览显示
                    val coverFile = withContext(Dispatchers.IO) {
                        File(app.cacheDir, "cover-$clientId.jpg").also { it.writeBytes(info.cover) }
                    }
                    updateLocal(clientId) { it.copy(localThumb = Uri.fromFile(coverFile)) }
                    cover = api.upload(info.cover, "image/jpeg")
                }
                meta = VideoMeta(cover, info.durationMs, info.width, info.height, info.size)
                updateLocal(clientId) { it.copy(meta = meta) }
            }
            val type = app.contentResolver.getType(uri) ?: "video/mp4"
            // Starting at -1 lets the first callback through. For example, p=0.514 gives 51, so a
            // later 0.517 is skipped.
            var lastPct = -1
            // -1 is passed when the size is unknown.
            content = api.uploadVideo(app, uri, type, meta!!.size ?: -1) { p ->
                // 只在百分比变化时刷新进度
                val pct = (p * 100).toInt()
                if (pct != lastPct) {
                    lastPct = pct
                    scope.launch { updateLocal(clientId) { it.copy(progress = p) } }
                }
            }
            updateLocal(clientId) { it.copy(content = content, progress = null) }
        }
        val sent = api.send(local.type, content, meta)
        upsert(sent, clientId)
    } catch (e: Exception) {
        updateLocal(clientId) { it.copy(state = SendState.FAILED) }
        // A 401 error logs the user out instead of showing a notice.
        if (e is ApiException && e.status == 401) logout("登录已失效，请重新登录")
        else notices.tryEmit(e.message ?: "发送失败")
    }
}
