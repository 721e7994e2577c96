/*
 * Exposes a REST server's endpoints as suspend functions, each of which builds an OkHttp request
 * and turns the JSON reply into strings, users or messages. Every endpoint goes through call,
 * which reads the base URL and bearer token from Prefs on each request and runs the blocking call
 * on the IO dispatcher. Bad URLs, network failures and non-2xx replies all surface as
 * ApiException. Login hands back the token with the user, and call only sends a token that prefs
 * already holds.
 */
package com.pritelor.client

import android.content.Context
import android.net.Uri
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

/** Thin wrapper over the REST API. */
class Api(private val client: OkHttpClient, private val prefs: Prefs) {

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * With no pairs this yields "{}"; a null value is dropped by org.json's put, so that key is
     * left out rather than sent as null.
     */
    private fun jsonBody(vararg pairs: Pair<String, Any?>): RequestBody =
        JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }.toString().toRequestBody(jsonType)

    private suspend fun call(
        method: String,
        path: String,
        body: RequestBody? = null,
        auth: Boolean = true,
    ): JSONObject = withContext(Dispatchers.IO) {
        // Request.Builder.url throws IllegalArgumentException for a malformed address, such as one
        // with no scheme, which is reported with status 0 and code bad_url.
        val request: Request = try {
            Request.Builder()
                .url("${prefs.serverUrl}/api$path")
                .method(method, if (method == "GET") null else (body ?: jsonBody()))
                .apply { if (auth) prefs.token?.let { header("Authorization", "Bearer $it") } }
                .build()
        } catch (e: IllegalArgumentException) {
            throw ApiException(0, "bad_url", "服务器地址格式不正确")
        }
        try {
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string()
                // An empty or non-JSON reply becomes an empty object, so the error path can still
                // build a code, and a successful reply without the expected keys makes the
                // caller's getString throw JSONException.
                val json = runCatching { JSONObject(text.orEmpty()) }.getOrDefault(JSONObject())
                if (!resp.isSuccessful) {
                    // For example, a 404 with no error or message field gives code "http_404" and
                    // the message "请求失败（404 http_404）".
                    val code = json.optString("error", "http_${resp.code}")
                    throw ApiException(
                        resp.code, code,
                        json.optString("message").ifEmpty { "请求失败（${resp.code} $code）" },
                    )
                }
                json
            }
        } catch (e: IOException) {
            // Network failures are reported with a friendly message.
            throw ApiException(0, "network", "无法连接服务器，请检查网络或服务器地址")
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException raised while executing is reported the same way as a bad
            // URL.
            throw ApiException(0, "bad_url", "服务器地址格式不正确")
        }
    }

    suspend fun register(username: String, password: String, nickname: String): String {
        val j = call(
            "POST", "/user/register",
            jsonBody("username" to username, "password" to password, "nickname" to nickname),
            auth = false,
        )
        // Uses the server's message when present, otherwise a default text.
        return j.optString("message", "注册成功，请等待管理员审核")
    }

    suspend fun login(username: String, password: String): Pair<String, User> {
        val j = call("POST", "/user/login", jsonBody("username" to username, "password" to password), auth = false)
        return j.getString("token") to User.from(j.getJSONObject("user"))
    }

    /** WebSocket URL from the server config; null when it is not set. */
    suspend fun wsUrl(): String? =
        call("GET", "/config", auth = false).optString("wsUrl").let { if (it.isNullOrEmpty() || it == "null") null else it }

    suspend fun me(): User = User.from(call("GET", "/user/me").getJSONObject("user"))

    suspend fun messages(before: Long? = null, limit: Int = PAGE): List<Message> {
        // before=null gives "?limit=50"; before=123 gives "?limit=50&before=123", which requests
        // the page older than that point.
        val q = "?limit=$limit" + (before?.let { "&before=$it" } ?: "")
        val j = call("GET", "/user/messages$q")
        val arr = j.getJSONArray("messages")
        return (0 until arr.length()).map { Message.from(arr.getJSONObject(it)) }
    }

    suspend fun send(type: String, content: String, meta: VideoMeta? = null): Message {
        // When meta is null, the key is omitted from the body.
        val j = call("POST", "/user/messages", jsonBody("type" to type, "content" to content, "meta" to meta?.toJson()))
        return Message.from(j.getJSONObject("message"))
    }

    /**
     * Streams a picked video from the device to the upload endpoint as multipart, so it is never
     * loaded into memory. [onProgress] reports 0..1.
     */
    suspend fun uploadVideo(
        context: Context,
        uri: Uri,
        mime: String,
        length: Long,
        onProgress: (Float) -> Unit,
    ): String {
        val fileBody = object : RequestBody() {
            override fun contentType() = mime.toMediaType()
            override fun contentLength() = length
            override fun writeTo(sink: BufferedSink) {
                // The stream is opened inside writeTo, so each write of the body reads the file
                // again from the start.
                context.contentResolver.openInputStream(uri)!!.use { input ->
                    val buf = ByteArray(64 * 1024)
                    var sent = 0L
                    var n: Int
                    while (input.read(buf).also { n = it } >= 0) {
                        sink.write(buf, 0, n)
                        sent += n
                        // For length 1,000,000, the first 64 KiB chunk reports 65536/1000000 ≈
                        // 0.066; the cap holds progress at 1 if more bytes arrive than declared,
                        // and a length of 0 or less reports nothing.
                        if (length > 0) onProgress((sent.toFloat() / length).coerceAtMost(1f))
                    }
                }
            }
        }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "video", fileBody).build()
        val j = call("POST", "/upload/video", body)
        return j.getString("url")
    }

    suspend fun upload(bytes: ByteArray, mime: String): String {
        // Any type other than GIF gets a .jpg file name, while the part keeps the given MIME type.
        val ext = if (mime == "image/gif") "gif" else "jpg"
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "image.$ext", bytes.toRequestBody(mime.toMediaType())).build()
        val j = call("POST", "/upload", body)
        return j.getString("url")
    }

    suspend fun markRead() {
        call("POST", "/user/read")
    }

    suspend fun deleteMessages(ids: List<Long>): List<Long> {
        // Returns the ids the server lists in its reply, which need not match the ids requested.
        val j = call("POST", "/user/messages/delete", jsonBody("ids" to JSONArray(ids)))
        val arr = j.getJSONArray("ids")
        return (0 until arr.length()).map { arr.getLong(it) }
    }

    suspend fun getAutoDelete(): Long? {
        val j = call("GET", "/user/settings")
        // isNull is true for both a JSON null and a missing key, and both map to null here.
        return if (j.isNull("autoDelete")) null else j.getLong("autoDelete")
    }

    suspend fun setAutoDelete(seconds: Long?) {
        // JSONObject.NULL makes the key go out as JSON null instead of being dropped by put.
        call("PUT", "/user/settings", jsonBody("autoDelete" to (seconds ?: JSONObject.NULL)))
    }

    companion object {
        /**
         * Default page size for messages.
         */
        const val PAGE = 50
    }
}
