/*
 * Tests picking and capturing media end to end. Files are written under the cache photos folder,
 * exposed through the app's FileProvider, and handed back to MainActivity as the result of the
 * activity it started. The stub server then holds the uploaded bytes, which are decoded or
 * compared to check what the app prepared. Native graphics mode gives real bitmap encoding and
 * decoding, so sizes and JPEG headers can be checked.
 */
package com.pritelor.client

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Jobs 7–9: gallery images, camera photos and videos, fed through the app's provider and result path. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaJobsTest : AppHarness() {

    /**
     * FileProvider takes a file's type from its extension through MimeTypeMap, and ImageUtil's GIF
     * check depends on that type.
     */
    @Before fun mimeTypes() {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("gif", "image/gif")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
    }

    private fun file(name: String, bytes: ByteArray? = null): Pair<File, Uri> {
        // This is the same photos folder CameraFiles uses, so the provider's configured path
        // covers these files.
        val f = File(app.cacheDir, "photos/$name").apply { parentFile!!.mkdirs() }
        // With no bytes only the folder exists, and the caller creates the file itself.
        bytes?.let { f.writeBytes(it) }
        // The authority must match the one the provider is registered under, or getUriForFile
        // throws.
        return f to FileProvider.getUriForFile(app, "com.pritelor.client.fileprovider", f)
    }

    private fun png(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        // A solid-colour lossless PNG, so only its dimensions matter.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun menu(item: String) {
        compose.onAllNodesWithContentDescription("更多").onLast().performClick()
        click(item)
    }

    /** Answers the activity that the app started for a result (photo picker or camera). */
    private fun answer(scenario: ActivityScenario<MainActivity>, code: Int, reply: (Intent) -> Intent?) =
        scenario.onActivity {
            // Takes the intent the app started for a result and answers it with the given code and
            // reply data.
            val started = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(started.intent, code, reply(started.intent))
        }

    /**
     * Checks for the JPEG start marker FF D8 in the first two bytes.
     */
    private fun isJpeg(bytes: ByteArray?) = bytes != null && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()

    @Test fun galleryImagesArePreparedUploadedAndShownFromServer() {
        account("ivy")
        val scenario = loginAs("ivy")
        menu("相册")
        // 3200×800 is over the 1600 limit, so it must arrive scaled by 0.5 to 1600×400.
        answer(scenario, Activity.RESULT_OK) { Intent().setData(file("wide.png", png(3200, 800)).second) }
        // These bytes are not a real GIF, so the test passes only if they are sent without
        // decoding.
        val gif = "GIF89a-not-decoded".toByteArray()
        menu("相册")
        answer(scenario, Activity.RESULT_OK) { Intent().setData(file("anim.gif", gif).second) }
        waitUntil { server.messagesOf("ivy").size == 2 && repo.messages.value.all { it.state == SendState.SENT } }

        // The two are sent side by side, so either may reach the server first.
        val (animation, photo) = server.messagesOf("ivy").partition { it.content.endsWith(".gif") }.let { it.first.single() to it.second.single() }
        val jpeg = server.uploaded(photo.content)!!
        assertTrue(isJpeg(jpeg))
        val decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(ImageUtil.MAX_SIDE to ImageUtil.MAX_SIDE / 4, decoded.width to decoded.height)
        assertArrayEquals(gif, server.uploaded(animation.content))
        // Once sent, each message drops its local Uri and points to the server's uploads path.
        assertTrue(repo.messages.value.all { it.localUri == null && it.content.startsWith("/uploads/") })

        // Tapping the first image opens a viewer, which adds a third node with that description.
        compose.onAllNodesWithContentDescription("图片")[0].performClick()
        waitUntil { compose.onAllNodesWithContentDescription("图片").fetchSemanticsNodes().size == 3 }
    }

    @Test fun cameraPhotoIsSentAsImage() {
        account("jon")
        val scenario = loginAs("jon")
        menu("拍照")
        // A cancelled capture must send nothing.
        answer(scenario, Activity.RESULT_CANCELED) { null }
        menu("拍照")
        answer(scenario, Activity.RESULT_OK) { request ->
            val target = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // The camera writes to the EXTRA_OUTPUT Uri and returns no data, so the reply is null.
            app.contentResolver.openOutputStream(target)!!.use { it.write(png(800, 600)) }
            null
        }
        waitUntil { server.messagesOf("jon").isNotEmpty() && repo.messages.value.all { it.state == SendState.SENT } }
        // Only one message exists, so the cancelled capture sent nothing. The 800×600 photo is
        // within the limit but is still re-encoded as JPEG.
        assertEquals(listOf("image"), server.messagesOf("jon").map { it.type })
        assertTrue(isJpeg(server.uploaded(server.messagesOf("jon")[0].content)))
    }

    @Test fun videoOverLimitIsRefusedOtherIsUploadedWithCoverAndPlays() {
        account("kim")
        val scenario = loginAs("kim")
        val (big, bigUri) = file("big.mp4")
        // Setting the length makes the file one byte over the limit without writing any content.
        RandomAccessFile(big, "rw").use { it.setLength(VideoUtil.MAX_BYTES + 1) }
        menu("视频")
        answer(scenario, Activity.RESULT_OK) { Intent().setData(bigUri) }
        // The oversized video is refused with a toast; the single() check below shows it never
        // reached the server.
        waitUntil { lastToast() == "视频不能超过 100MB" }

        // 300 KiB of filler bytes. The retriever's answers come from the metadata registered
        // below, not from the file itself.
        val clip = file("clip.mp4", ByteArray(300 * 1024) { it.toByte() }).second
        val source = DataSource.toDataSource(app, clip)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "90500")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
        // The 90-degree rotation is why the expected meta lists 1080 before 1920.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90")
        // A frame the retriever returns when the app asks for a cover image.
        ShadowMediaMetadataRetriever.addFrame(source, 500_000,
            Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) })
        val progress = mutableListOf<Float>()
        // Records the video message's progress on every emission while it uploads.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch {
            repo.messages.collect { list -> list.firstOrNull { it.type == "video" }?.progress?.let { progress += it } }
        }
        menu("视频")
        answer(scenario, Activity.RESULT_OK) { Intent().setData(clip) }
        waitUntil { server.messagesOf("kim").isNotEmpty() && repo.messages.value.all { it.state == SendState.SENT } }
        watch.cancel()

        val sent = server.messagesOf("kim").single()
        assertEquals("video", sent.type)
        // The video bytes are uploaded unchanged, all 300 × 1024 = 307,200 of them.
        assertEquals(300 * 1024, server.uploaded(sent.content)!!.size)
        val meta = VideoMeta.from(sent.meta!!)
        assertEquals(VideoMeta(meta.thumb, 90_500, 1080, 1920, 300 * 1024L), meta)
        // The cover is uploaded separately, as a JPEG.
        assertTrue(isJpeg(server.uploaded(meta.thumb!!)))
        // At least one value strictly between 0 and 1 shows progress was reported mid-upload, and
        // the last value must be 1.
        assertTrue(progress.any { it > 0f && it < 1f } && progress.last() == 1f)

        // 90,500 ms is 90.5 s, shown as 1:31.
        waitText("1:31")
        // Play opens a player that shows a close button.
        compose.onNodeWithContentDescription("播放").performClick()
        waitUntil { compose.onAllNodesWithContentDescription("关闭").fetchSemanticsNodes().isNotEmpty() }
    }
}
