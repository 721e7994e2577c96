/*
 * Keeps the client-side chat state for one logged-in user and drives it from an HTTP API and a
 * realtime WebSocket. Session restore and login both go through onLoggedIn, which clears the list,
 * loads the latest page, fetches the auto-delete window and opens the socket. A 401, a kick or an
 * explicit call all go back through logout. Messages reach the shared `messages` flow from history
 * pages, socket pushes and optimistic local sends, which upsert later swaps for the server copy by
 * clientId. Socket listener callbacks re-post onto `scope`, so the plain var fields for socket and
 * presence state are updated on the main dispatcher.
 */
package com.pritelor.client

import android.Manifest
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Implements DefaultLifecycleObserver only to track foreground state through onStart and onStop.
 */
class ChatRepo(internal val app: Application) : DefaultLifecycleObserver {

  val prefs = Prefs(app)
  /**
   * pingInterval makes OkHttp send protocol-level WebSocket pings every 25 s, separate from the
   * JSON ping loop started on "ready". The same client is shared with Api.
   */
  private val client = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .writeTimeout(60, TimeUnit.SECONDS)
    .pingInterval(25, TimeUnit.SECONDS)
    .build()
  val api = Api(client, prefs)
  /**
   * SupervisorJob keeps one failed child coroutine from cancelling the others. Main.immediate runs
   * a launch made from the main thread straight away, up to its first suspension.
   */
  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  // --- state ---
  val auth = MutableStateFlow<AuthState>(
    if (prefs.token == null) AuthState.LoggedOut else AuthState.Checking
  )
  val messages = MutableStateFlow<List<Message>>(emptyList())
  val hasMore = MutableStateFlow(false)      // server has older messages
  val loadingOlder = MutableStateFlow(false)
  val conn = MutableStateFlow(ConnState.OFFLINE)
  /**
   * With replay 0, a notice emitted while nothing collects is lost. The 8-slot buffer lets tryEmit
   * succeed without suspending; once the buffer is full, tryEmit returns false and the notice is
   * dropped.
   */
  val notices = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 8)

  /** Auto-delete window in seconds, or null = off. This side can enable it. */
  val autoDelete = MutableStateFlow<Long?>(null)

  // --- socket ---
  private var ws: WebSocket? = null
  /**
   * Records the intent to stay connected. It is checked after the URL lookup and when a socket is
   * lost, to decide whether to open or retry.
   */
  private var wantConnected = false
  /**
   * True while wsUrl is in flight, so a second connect() cannot start a parallel socket.
   */
  private var resolving = false
  private var retryJob: Job? = null
  /**
   * Reconnect delay sequence: 1000, 2000, 4000 … up to 30000 ms. It is reset to 1000 on "ready"
   * and in onStart.
   */
  private var backoffMs = 1000L
  private var pingJob: Job? = null

  // optimistic-send bookkeeping
  private val seq = AtomicLong()
  /**
   * Produces ids such as local-<millis>-<n>. The atomic counter keeps two sends in the same
   * millisecond distinct.
   */
  private fun newClientId() = "local-${System.currentTimeMillis()}-${seq.incrementAndGet()}"

  // UI presence flags
  private var foreground = false
  var chatVisible = false
    set(v) {
      field = v
      // Becoming visible immediately clears unread state for messages that arrived while hidden.
      if (v) markReadIfNeeded()
    }

  init {
    createNotificationChannel()
    // A stored token means auth started as Checking; restoreSession settles it to LoggedIn or
    // LoggedOut.
    if (prefs.token != null) scope.launch { restoreSession() }
    // Periodically drop messages past the auto-delete window.
    scope.launch {
      while (isActive) {
        // Pruning also runs whenever the window changes, so this 30 s loop only catches messages
        // that age out over time.
        delay(30_000)
        pruneExpired()
      }
    }
  }

  // ---------------- session ----------------

  private suspend fun restoreSession() {
    try {
      val me = api.me()
      prefs.user = me
      onLoggedIn(me)
    } catch (e: ApiException) {
      // Only a 401 ends the session. Any other ApiException falls through to the cached user, so
      // the app still works when the server is unreachable.
      if (e.status == 401) logout("登录已失效，请重新登录") else {
        // Other failures: trust cached session and connect; logout on next real 401.
        val cached = prefs.user
        // With no cached user, a placeholder User is built from the last username.
        onLoggedIn(cached ?: User(0, prefs.lastUsername, prefs.lastUsername, "approved"))
      }
    }
  }

  /**
   * API errors are not caught here and propagate to the caller. The token is stored before
   * onLoggedIn so that connect() can read it.
   */
  suspend fun login(username: String, password: String) {
    val (token, user) = api.login(username, password)
    prefs.token = token
    prefs.user = user
    prefs.lastUsername = username
    onLoggedIn(user)
  }

  /**
   * Clears the list first so that loadLatest sees it as pristine and sets hasMore from the first
   * page. connect() is last and runs in parallel with the two loads.
   */
  private fun onLoggedIn(user: User) {
    messages.value = emptyList()
    hasMore.value = false
    auth.value = AuthState.LoggedIn(user)
    ChatService.start(app)
    scope.launch { loadLatest() }
    scope.launch {
      runCatching {
        autoDelete.value = api.getAutoDelete()
        pruneExpired()
      }
    }
    connect()
  }

  fun logout(reason: String? = null) {
    // disconnect clears wantConnected and nulls ws first, so the closing socket neither schedules
    // a retry nor re-enters logout.
    disconnect()
    ChatService.stop(app)
    prefs.token = null
    prefs.user = null
    messages.value = emptyList()
    autoDelete.value = null
    auth.value = AuthState.LoggedOut
    NotificationManagerCompat.from(app).cancelAll()
    if (reason != null) notices.tryEmit(reason)
  }

  // ---------------- history ----------------

  private suspend fun loadLatest() {
    // Also true for an empty list or one holding only unsent locals, because all() on those is
    // true.
    val pristine = messages.value.all { it.id == null } // nothing loaded from the server yet
    try {
      val list = api.messages()
      // merge by id (socket may have delivered some already)
      for (m in list) upsert(m)
      // Set only for the first load, so reloads after a reconnect do not reset paging. A full page
      // of Api.PAGE means more may exist; fewer means the start was reached.
      if (pristine) hasMore.value = list.size == Api.PAGE
      markReadIfNeeded()
    } catch (e: ApiException) {
      if (e.status == 401) logout("登录已失效，请重新登录")
    }
  }

  fun loadOlder() {
    // The list is sorted by createdAt, so the first element that has an id is the oldest server
    // message. With none, paging has no anchor and returns.
    val oldest = messages.value.firstOrNull { it.id != null }?.id ?: return
    if (loadingOlder.value || !hasMore.value) return
    loadingOlder.value = true
    scope.launch {
      try {
        val older = api.messages(before = oldest)
        messages.value = older + messages.value
        hasMore.value = older.size == Api.PAGE
      } catch (e: ApiException) {
        notices.tryEmit(e.message ?: "加载失败")
      } finally {
        loadingOlder.value = false
      }
    }
  }

  /**
   * Called with the index of the oldest row on screen (0 = newest); pages in older history once
   * that row is within a few rows of the oldest loaded message.
   */
  fun maybeLoadMore(lastVisibleIndex: Int) {
    if (lastVisibleIndex >= messages.value.size - 5) loadOlder()
  }

  // ---------------- message list maintenance ----------------

  internal fun upsert(m: Message, localMatch: String? = null) {
    val list = messages.value.toMutableList()
    if (localMatch != null) {
      // When an optimistic copy matches, it is replaced in place and keeps its position, and this
      // path skips the re-sort.
      val idx = list.indexOfFirst { it.clientId == localMatch }
      if (idx >= 0) {
        // If the server-confirmed copy already arrived via the socket push, the
        // ack would otherwise re-append the id and render the message twice.
        if (list.any { it.id == m.id }) list.removeAt(idx) else list[idx] = m
        messages.value = list
        return
      }
    }
    // Socket pushes and history items replace by id or append. sortBy is stable, so equal
    // timestamps keep their arrival order.
    val existIdx = list.indexOfFirst { it.id == m.id }
    if (existIdx >= 0) list[existIdx] = m else list.add(m)
    list.sortBy { it.createdAt }
    messages.value = list
  }

  /**
   * Does nothing if no message has this clientId, for example after it was deleted locally.
   */
  internal fun updateLocal(clientId: String, transform: (Message) -> Message) {
    messages.value = messages.value.map { if (it.clientId == clientId) transform(it) else it }
  }

  fun sendText(text: String) {
    val t = text.trim()
    // Whitespace-only input is ignored.
    if (t.isEmpty()) return
    enqueue(
      Message(
        id = null,
        clientId = newClientId(),
        sender = "user",
        type = "text",
        content = t,
        createdAt = System.currentTimeMillis(),
        state = SendState.SENDING,
      )
    )
  }

  fun sendImage(uri: Uri) {
    // Show instantly with a local preview; deliver() uploads it.
    enqueue(
      Message(
        id = null,
        clientId = newClientId(),
        sender = "user",
        type = "image",
        content = "",
        createdAt = System.currentTimeMillis(),
        localUri = uri,
        state = SendState.SENDING,
      )
    )
  }

  /** Routes a picked image or a (size-checked) video accordingly. */
  fun sendMedia(uri: Uri) {
    // A null MIME type becomes empty and is treated as an image, like every non-video type.
    val mime = app.contentResolver.getType(uri).orEmpty()
    if (!mime.startsWith("video/")) {
      sendImage(uri)
      return
    }
    scope.launch {
      val size = withContext(Dispatchers.IO) {
        // Size is 0 when the cursor is null or empty or the column is null, so a video of unknown
        // size passes the limit.
        app.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
          if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else 0L
        } ?: 0L
      }
      if (size > VideoUtil.MAX_BYTES) {
        notices.tryEmit("视频不能超过 100MB")
        return@launch
      }
      enqueue(
        Message(
          id = null,
          clientId = newClientId(),
          sender = "user",
          type = "video",
          content = "",
          createdAt = System.currentTimeMillis(),
          localUri = uri,
          state = SendState.SENDING,
          progress = 0f,
        )
      )
    }
  }

  fun deleteMessages(list: List<Message>) {
    // Unsent locals have no server counterpart: just drop them from view.
    val localIds = list.filter { it.id == null }.mapNotNull { it.clientId }.toSet()
    if (localIds.isNotEmpty()) {
      messages.value = messages.value.filter { it.clientId !in localIds }
    }
    // Server messages leave the view only after the API succeeds; on failure they stay and a
    // notice is shown.
    val ids = list.mapNotNull { it.id }
    if (ids.isEmpty()) return
    scope.launch {
      try {
        api.deleteMessages(ids)
        val idSet = ids.toSet()
        messages.value = messages.value.filter { it.id !in idSet }
        // The count uses list.size, which includes any unsent locals dropped above.
        notices.tryEmit(if (list.size > 1) "已删除 ${list.size} 条消息" else "已删除")
      } catch (e: ApiException) {
        notices.tryEmit(e.message ?: "删除失败")
      }
    }
  }

  /** Deletes every message, as deleteMessages does for a selection. */
  fun clearMessages() = deleteMessages(messages.value)

  /** seconds = null turns auto-deletion off. */
  fun setAutoDelete(seconds: Long?) {
    scope.launch {
      try {
        api.setAutoDelete(seconds)
        // The local window changes only after the server has accepted the setting.
        autoDelete.value = seconds
        pruneExpired()
        notices.tryEmit(
          if (seconds == null) "已关闭定时删除"
          else "已开启：超过${autoDeleteLabel(seconds)}的消息会自动删除"
        )
      } catch (e: ApiException) {
        notices.tryEmit(e.message ?: "设置失败")
      }
    }
  }

  /** Lazy auto-deletion: client-side, no extra API calls. */
  private fun pruneExpired() {
    val window = autoDelete.value ?: return
    // The window is in seconds. For example, 3600 drops server messages created more than
    // 3,600,000 ms before now.
    val cutoff = System.currentTimeMillis() - window * 1000
    // Unsent locals have no id and are never pruned.
    val expired: (Message) -> Boolean = { it.id != null && it.createdAt < cutoff }
    if (messages.value.any(expired)) messages.value = messages.value.filterNot(expired)
  }

  fun retry(m: Message) {
    val cid = m.clientId ?: return
    // Resets the visible copy; video progress restarts at 0, and other types clear it.
    updateLocal(cid) {
      it.copy(state = SendState.SENDING, progress = if (it.type == "video") 0f else null)
    }
    // deliver reads clientId, type, content, meta and localUri from this copy.
    scope.launch { deliver(m.copy(state = SendState.SENDING)) }
  }

  private fun enqueue(local: Message) {
    // Appended without sorting; its createdAt is now, so it normally belongs at the end.
    messages.value = messages.value + local
    scope.launch { deliver(local) }
  }

  // ---------------- read receipts ----------------

  private fun markReadIfNeeded() {
    // Only while visible to the user (app foreground and chat on screen).
    if (!foreground || !chatVisible) return
    if (auth.value !is AuthState.LoggedIn) return
    val unread = messages.value.any { !it.mine && !it.readByUser }
    if (!unread) return
    // Marks everything from the other side as read locally before the server call. A failed
    // markRead is swallowed by runCatching.
    messages.value = messages.value.map { if (!it.mine) it.copy(readByUser = true) else it }
    NotificationManagerCompat.from(app).cancel(NOTIFY_ID)
    scope.launch { runCatching { api.markRead() } }
  }

  // ---------------- socket ----------------

  fun connect() {
    // Set before the early returns, so a retry already scheduled still honours the request.
    wantConnected = true
    if (ws != null || resolving) return
    val token = prefs.token ?: return
    retryJob?.cancel()
    conn.value = ConnState.CONNECTING
    // Resolve the realtime URL first; fall back to the server URL with a ws scheme.
    resolving = true
    scope.launch {
      val url = runCatching { api.wsUrl() }.getOrNull()
        ?: prefs.serverUrl.replaceFirst("^http".toRegex(), "ws") + "/ws"
      resolving = false
      // Re-checked after the suspension: a disconnect, a socket opened meanwhile, or a token
      // change abandons this attempt.
      if (wantConnected && ws == null && prefs.token == token) {
        openSocket(url, token)
      }
    }
  }

  private fun openSocket(url: String, token: String) {
    val req = try {
      // A malformed URL leaves the state OFFLINE with no retry scheduled.
      Request.Builder().url(url).build()
    } catch (_: IllegalArgumentException) {
      conn.value = ConnState.OFFLINE
      return
    }
    ws = client.newWebSocket(req, object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) {
        // The first frame carries the token. The state turns ONLINE only when a "ready" frame
        // arrives, not on open.
        webSocket.send(JSONObject().put("type", "auth").put("token", token).toString())
      }

      override fun onMessage(webSocket: WebSocket, text: String) {
        // Frames that are not valid JSON objects are dropped.
        val j = runCatching { JSONObject(text) }.getOrNull() ?: return
        scope.launch { onSocketMessage(j) }
      }

      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // A handshake 401 is mapped to 4001, so onSocketGone handles it like a server close with
        // that code.
        val code = if (response?.code == 401) 4001 else 0
        scope.launch { onSocketGone(webSocket, code) }
      }

      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // OkHttp does not answer the server's close by itself; answering it lets onClosed follow
        // with the server's code (4001 included).
        webSocket.close(1000, null)
      }

      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        scope.launch { onSocketGone(webSocket, code) }
      }
    })
  }

  private fun disconnect() {
    wantConnected = false
    retryJob?.cancel()
    pingJob?.cancel()
    // Code 1000 is a normal closure. ws is nulled right away so this socket's later onClosed fails
    // the identity check in onSocketGone.
    ws?.close(1000, null)
    ws = null
    conn.value = ConnState.OFFLINE
  }

  private fun onSocketGone(socket: WebSocket, code: Int) {
    // Events from a socket that was already replaced or closed are ignored.
    if (socket != ws) return
    ws = null
    pingJob?.cancel()
    conn.value = ConnState.OFFLINE
    when {
      code == 4001 -> logout("登录已失效或账号已被停用")
      // Waits the current delay, then doubles it for the next failure before reconnecting.
      wantConnected -> retryJob = scope.launch {
        delay(backoffMs)
        backoffMs = (backoffMs * 2).coerceAtMost(30_000)
        connect()
      }
    }
  }

  private suspend fun onSocketMessage(j: JSONObject) {
    when (j.optString("type")) {
      "ready" -> {
        conn.value = ConnState.ONLINE
        backoffMs = 1000
        pingJob?.cancel()
        // App-level JSON ping every 25 s while online. It is cancelled on socket loss or
        // disconnect.
        pingJob = scope.launch {
          while (isActive) {
            delay(25_000)
            ws?.send("""{"type":"ping"}""")
          }
        }
        // Reloads the latest page after every (re)connect to fill in anything missed while
        // offline; upsert merges duplicates.
        loadLatest()
      }
      "message" -> {
        val m = Message.from(j.getJSONObject("message"))
        upsert(m)
        if (!m.mine) {
          // Messages from the other side are either marked read at once or raised as a
          // notification.
          if (foreground && chatVisible) markReadIfNeeded() else showNotification(m)
        }
      }
      "read" -> {
        // Only reads reported by "admin" mark our own server-confirmed messages as read.
        if (j.optString("by") == "admin") {
          // The other side has read our sent messages.
          messages.value = messages.value.map {
            if (it.mine && it.id != null) it.copy(readByAdmin = true) else it
          }
        }
      }
      "message_deleted" -> {
        // Accepts either an "ids" array or a single "id"; a missing "id" yields 0 through optLong.
        val ids = j.optJSONArray("ids")?.let { a ->
          (0 until a.length()).map { a.getLong(it) }.toSet()
        } ?: setOf(j.optLong("id"))
        messages.value = messages.value.filter { it.id !in ids }
      }
      "settings" -> {
        // Auto-delete changed elsewhere.
        autoDelete.value = if (j.isNull("autoDelete")) null else j.getLong("autoDelete")
        pruneExpired()
      }
      "kicked" -> logout(
        when (j.optString("reason")) {
          "account_deleted" -> "账号已被删除，如需使用请重新注册"
          "account_rejected" -> "账号审核未通过"
          else -> "账号已被停用"
        }
      )
    }
  }

  // ---------------- lifecycle ----------------

  override fun onStart(owner: LifecycleOwner) {
    foreground = true
    if (auth.value is AuthState.LoggedIn) ChatService.start(app)
    // Resetting the backoff means retries after a return to the foreground start again at 1 s.
    if (auth.value is AuthState.LoggedIn && ws == null) {
      backoffMs = 1000
      connect()
    }
    markReadIfNeeded()
  }

  override fun onStop(owner: LifecycleOwner) {
    foreground = false
  }

  fun onServerChanged() {
    // Reconnect against the new server.
    if (ws != null) {
      disconnect()
      if (auth.value is AuthState.LoggedIn) connect()
    }
  }

  // ---------------- notifications ----------------

  private fun createNotificationChannel() {
    val channel = NotificationChannel(CHANNEL_ID, "聊天消息", NotificationManager.IMPORTANCE_HIGH)
    app.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
  }

  private fun showNotification(m: Message) {
    // On Android 13 and later, posting requires the runtime POST_NOTIFICATIONS permission; without
    // it the method returns silently.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission(
          app,
          Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED
      ) return
    }
    // Includes the message that triggered this notification, because upsert ran before this.
    val unreadCount = messages.value.count { !it.mine && !it.readByUser }
    // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent that opens
    // MainActivity.
    val intent = PendingIntent.getActivity(
      app, 0,
      Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val notification = NotificationCompat.Builder(app, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(if (unreadCount > 1) "在线聊天（$unreadCount 条新消息）" else "在线聊天")
      .setContentText(
        when (m.type) {
          "image" -> "[图片]"
          "video" -> "[视频]"
          else -> m.content
        }
      )
      .setContentIntent(intent)
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .build()
    // The fixed NOTIFY_ID makes each new message replace the previous notification instead of
    // stacking.
    NotificationManagerCompat.from(app).notify(NOTIFY_ID, notification)
  }

  companion object {
    private const val CHANNEL_ID = "messages"
    private const val NOTIFY_ID = 1

    /**
     * Values are seconds, as accepted by setAutoDelete and autoDeleteLabel.
     */
    val AUTO_DELETE_OPTIONS = listOf(
      3_600L, 4 * 3_600L, 8 * 3_600L, 24 * 3_600L,
      2 * 86_400L, 7 * 86_400L, 30 * 86_400L, // 1小时 / 4小时 / 8小时 / 1天 / 2天 / 1周 / 1月
    )

    fun autoDeleteLabel(seconds: Long) = when (seconds) {
      3_600L -> "1小时"
      4 * 3_600L -> "4小时"
      8 * 3_600L -> "8小时"
      24 * 3_600L -> "24小时"
      2 * 86_400L -> "2天"
      7 * 86_400L -> "1周"
      30 * 86_400L -> "1个月"
      else -> "${seconds / 3_600}小时"
    }
  }
}
