/*
 * Turns a picked image Uri into upload bytes. A GIF passes through as read; any other image is
 * decoded, scaled down when needed and re-encoded as JPEG at quality 85.
 */
package com.pritelor.client

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

/** 图片工具:GIF 原样发送，其余解码、缩小长边并压成 JPEG */
object ImageUtil {

    /** 长边上限(像素) */
    const val MAX_SIDE = 1600

    /** 返回要上传的字节和它的 MIME 类型 */
    fun prepare(context: Context, uri: Uri): Pair<ByteArray, String> {
        val resolver = context.contentResolver
        // The type comes from the content provider, so a GIF is never decoded and its bytes stay
        // unchanged.
        if (resolver.getType(uri) == "image/gif") {
            return resolver.openInputStream(uri)!!.use { it.readBytes() } to "image/gif"
        }
        // A stream the decoder cannot read gives null, which becomes an IOException.
        val shot = resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("无法读取图片")
        return jpeg(shot, MAX_SIDE, 85) to "image/jpeg"
    }

    /** 长边超过 maxSide 时等比缩小，压成 JPEG;两个位图都会被回收(视频封面也用它) */
    fun jpeg(shot: Bitmap, maxSide: Int, quality: Int): ByteArray {
        // The scale factor is capped at 1. A 3200×800 bitmap with maxSide 1600 gives 0.5 and
        // becomes 1600×400, while 800×600 keeps s = 1 and is compressed as is.
        val s = min(1f, maxSide.toFloat() / max(shot.width, shot.height))
        val scaled = if (s < 1f)
            Bitmap.createScaledBitmap(shot, (shot.width * s).toInt(), (shot.height * s).toInt(), true)!!
        else shot
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
        if (scaled !== shot) scaled.recycle()
        // Both bitmaps are recycled here, so callers must not touch shot afterwards.
        shot.recycle()
        return out.toByteArray()
    }
}
