/*
 * Makes an empty temp JPEG in the cache photos folder and returns a content Uri that the camera
 * app can write to.
 */
package com.pritelor.client

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** 拍照目标文件:缓存目录 photos/ 下(res/xml/file_paths.xml)，经 FileProvider 交给相机 */
object CameraFiles {

    fun newPhoto(context: Context): Uri {
        val dir = File(context.cacheDir, "photos").apply { mkdirs() }
        // Each call gets a new unique name.
        val file = File.createTempFile("photo-", ".jpg", dir)
        return FileProvider.getUriForFile(context, "${BuildConfig.APPLICATION_ID}.fileprovider", file)
    }
}
