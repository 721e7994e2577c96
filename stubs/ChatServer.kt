/*
 * Stand-in for the chat server, which can't be had here: a small working replacement written from
 * the app's calls (Api.kt and ChatRepo.kt), serving REST under /api and the WebSocket at /ws through
 * okhttp3 mockwebserver. It keeps users (register pending, approval, login, tokens), messages with
 * ids, paging, read flags, uploads served back, deletion, the auto-delete setting and the socket
 * pushes, all in memory. The other side ("admin") is the plain methods approve, sendAsAdmin,
 * readAsAdmin, delete and kick; dropConnections closes the sockets. Not part of the app: it is
 * compiled with the tests, and `main` runs it alone.
 */
package stubs

import java.util.UUID
import java.util.concurrent.CountDownLatch
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class ChatServer {
    class Account(val id: Long, val username: String, val password: String, val nickname: String, var status: String)
    class Msg(val id: Long, val userId: Long, val sender: String, val type: String, val content: String,
              val createdAt: Long, var readByUser: Boolean, var readByAdmin: Boolean, val meta: JSONObject?)
    private class Upload(val mime: String, val bytes: ByteArray)
    private class Fail(val status: Int, val code: String, message: String) : Exception(message)

    private val server = MockWebServer()
    private val lock = Any()
    private val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, Long>()
    private val messages = mutableListOf<Msg>()
    private val uploads = mutableMapOf<String, Upload>()
    private val autoDelete = mutableMapOf<Long, Long>()
    private val sockets = mutableMapOf<Long, MutableList<WebSocket>>()
    private var nextId = 1L

    /** Every request the app made, as "METHOD /path", oldest first. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Starts on 127.0.0.1 (port 0 = any free one) and returns the address for the app's server setting. */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), port)
        return url
    }

    val url: String get() = "http://127.0.0.1:${server.port}"

    fun shutdown() {
        dropConnections()
        server.shutdown()
    }

    /** Closes every open socket, as a server restart does. */
    fun dropConnections() = synchronized(lock) { sockets.values.flatten().forEach { it.close(1012, "restart") } }

    // ---------------- the other side ----------------

    fun approve(username: String) = synchronized(lock) { account(username).status = "approved" }

    fun sendAsAdmin(username: String, type: String, content: String): Long = synchronized(lock) {
        add(account(username).id, "admin", type, content, null).id
    }

    /** Marks the user's messages read by the other side and tells the user's sockets. */
    fun readAsAdmin(username: String) = synchronized(lock) {
        val id = account(username).id
        messages.filter { it.userId == id && it.sender == "user" }.forEach { it.readByAdmin = true }
        push(id, JSONObject().put("type", "read").put("by", "admin"))
    }

    fun delete(username: String, ids: List<Long>): List<Long> = synchronized(lock) { remove(account(username).id, ids) }

    /** Ends the user's sessions with a reason: account_deleted, account_rejected or any other (disabled). */
    fun kick(username: String, reason: String) = synchronized(lock) {
        val acc = account(username)
        push(acc.id, JSONObject().put("type", "kicked").put("reason", reason))
        when (reason) {
            "account_deleted" -> accounts.remove(acc)
            "account_rejected" -> acc.status = "rejected"
            else -> acc.status = "disabled"
        }
        tokens.values.removeAll { it == acc.id }
    }

    fun messagesOf(username: String): List<Msg> = synchronized(lock) {
        val id = account(username).id
        messages.filter { it.userId == id }
    }

    fun uploaded(path: String): ByteArray? = synchronized(lock) { uploads[path]?.bytes }

    // ---------------- REST ----------------

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        requests += "${request.method} $path"
        if (path == "/ws") return MockResponse().withWebSocketUpgrade(SocketSide())
        return try {
            synchronized(lock) {
                uploads[path]?.let { return MockResponse().setHeader("Content-Type", it.mime).setBody(Buffer().write(it.bytes)) }
                val body = request.body.clone().readUtf8().let { if (it.isEmpty() || !it.startsWith("{")) JSONObject() else JSONObject(it) }
                json(route(request, request.method + " " + path.removePrefix("/api"), body, url.queryParameter("limit"), url.queryParameter("before")))
            }
        } catch (e: Fail) {
            json(JSONObject().put("error", e.code).put("message", e.message), e.status)
        }
    }

    private fun route(request: RecordedRequest, route: String, body: JSONObject, limit: String?, before: String?): JSONObject {
        when (route) {
            "POST /user/register" -> {
                val username = body.optString("username").trim()
                val password = body.optString("password")
                if (username.isEmpty() || password.isEmpty()) throw Fail(400, "invalid", "用户名和密码不能为空")
                if (accounts.any { it.username == username }) throw Fail(409, "username_taken", "用户名已被占用")
                accounts += Account(nextId++, username, password, body.optString("nickname").ifBlank { username }, "pending")
                return JSONObject().put("message", "注册成功，请等待管理员审核")
            }
            "POST /user/login" -> {
                val acc = accounts.firstOrNull { it.username == body.optString("username") }
                if (acc == null || acc.password != body.optString("password")) throw Fail(401, "invalid_credentials", "用户名或密码错误")
                when (acc.status) {
                    "pending" -> throw Fail(403, "pending", "账号正在等待管理员审核")
                    "approved" -> {}
                    else -> throw Fail(403, acc.status, "账号已被停用")
                }
                val token = UUID.randomUUID().toString()
                tokens[token] = acc.id
                return JSONObject().put("token", token).put("user", userJson(acc))
            }
            "GET /config" -> return JSONObject().put("wsUrl", "ws://127.0.0.1:${server.port}/ws")
        }
        val acc = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?.let { id -> accounts.firstOrNull { it.id == id } }
            ?: throw Fail(401, "unauthorized", "登录已失效")
        prune(acc.id)
        when (route) {
            "GET /user/me" -> return JSONObject().put("user", userJson(acc))
            "GET /user/messages" -> {
                val n = limit?.toIntOrNull() ?: 50
                val older = messages.filter { it.userId == acc.id && (before == null || it.id < before.toLong()) }
                return JSONObject().put("messages", JSONArray(older.takeLast(n).map { msgJson(it) }))
            }
            "POST /user/messages" -> {
                val type = body.optString("type")
                if (type !in setOf("text", "image", "video") || body.optString("content").isEmpty())
                    throw Fail(400, "invalid", "消息内容无效")
                return JSONObject().put("message", msgJson(add(acc.id, "user", type, body.getString("content"), body.optJSONObject("meta"))))
            }
            "POST /upload", "POST /upload/video" -> {
                val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")
                if (boundary.isNullOrEmpty()) throw Fail(400, "invalid", "缺少文件")
                MultipartReader(request.body, boundary).use { reader ->
                    while (true) {
                        val part = reader.nextPart() ?: throw Fail(400, "invalid", "缺少文件")
                        if (part.headers["Content-Disposition"]?.contains("name=\"file\"") != true) continue
                        val mime = part.headers["Content-Type"] ?: "application/octet-stream"
                        val ext = mime.substringAfter('/').substringBefore(';')
                        val path = "/uploads/${nextId++}.$ext"
                        uploads[path] = Upload(mime, part.body.readByteArray())
                        return JSONObject().put("url", path)
                    }
                }
            }
            "POST /user/read" -> {
                messages.filter { it.userId == acc.id && it.sender == "admin" }.forEach { it.readByUser = true }
                return JSONObject()
            }
            "POST /user/messages/delete" -> {
                val ids = body.optJSONArray("ids") ?: throw Fail(400, "invalid", "缺少 ids")
                return JSONObject().put("ids", JSONArray(remove(acc.id, (0 until ids.length()).map { ids.getLong(it) })))
            }
            "GET /user/settings" -> return JSONObject().put("autoDelete", autoDelete[acc.id] ?: JSONObject.NULL)
            "PUT /user/settings" -> {
                val seconds = if (body.isNull("autoDelete")) null else body.getLong("autoDelete")
                if (seconds == null) autoDelete.remove(acc.id) else autoDelete[acc.id] = seconds
                prune(acc.id)
                push(acc.id, JSONObject().put("type", "settings").put("autoDelete", seconds ?: JSONObject.NULL))
                return JSONObject().put("autoDelete", seconds ?: JSONObject.NULL)
            }
        }
        throw Fail(404, "not_found", "接口不存在")
    }

    private fun json(j: JSONObject, status: Int = 200) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(j.toString())

    private fun account(username: String) = accounts.first { it.username == username }

    private fun userJson(a: Account) = JSONObject().put("id", a.id).put("username", a.username)
        .put("nickname", a.nickname).put("status", a.status)

    private fun msgJson(m: Msg) = JSONObject().put("id", m.id).put("sender", m.sender).put("type", m.type)
        .put("content", m.content).put("createdAt", m.createdAt).put("readByUser", m.readByUser)
        .put("readByAdmin", m.readByAdmin).apply { m.meta?.let { put("meta", it) } }

    private fun add(userId: Long, sender: String, type: String, content: String, meta: JSONObject?): Msg {
        val m = Msg(nextId++, userId, sender, type, content, System.currentTimeMillis(),
            readByUser = sender == "user", readByAdmin = sender == "admin", meta = meta)
        messages += m
        push(userId, JSONObject().put("type", "message").put("message", msgJson(m)))
        return m
    }

    private fun remove(userId: Long, ids: List<Long>): List<Long> {
        val gone = messages.filter { it.userId == userId && it.id in ids }
        messages.removeAll(gone)
        val goneIds = gone.map { it.id }
        if (goneIds.isNotEmpty()) push(userId, JSONObject().put("type", "message_deleted").put("ids", JSONArray(goneIds)))
        return goneIds
    }

    /** Drops the user's messages older than the auto-delete window. */
    private fun prune(userId: Long) {
        val window = autoDelete[userId] ?: return
        val cutoff = System.currentTimeMillis() - window * 1000
        messages.removeAll { it.userId == userId && it.createdAt < cutoff }
    }

    private fun push(userId: Long, frame: JSONObject) {
        sockets[userId]?.forEach { it.send(frame.toString()) }
    }

    // ---------------- socket ----------------

    private inner class SocketSide : WebSocketListener() {
        private var userId: Long? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            val j = runCatching { JSONObject(text) }.getOrNull() ?: return
            synchronized(lock) {
                when (j.optString("type")) {
                    "auth" -> {
                        val id = tokens[j.optString("token")]
                        if (id == null) {
                            webSocket.close(4001, "unauthorized")
                            return
                        }
                        userId = id
                        sockets.getOrPut(id) { mutableListOf() } += webSocket
                        webSocket.send(JSONObject().put("type", "ready").toString())
                    }
                    "ping" -> webSocket.send(JSONObject().put("type", "pong").toString())
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            gone(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) = synchronized(lock) {
            userId?.let { sockets[it]?.remove(webSocket) }
            Unit
        }
    }
}

/** Runs the stand-in alone: `main [port]`, 8080 by default, until the process is stopped. */
fun main(args: Array<String>) {
    val server = ChatServer()
    println("chat server stand-in at " + server.start(args.firstOrNull()?.toInt() ?: 8080))
    CountDownLatch(1).await()
}
