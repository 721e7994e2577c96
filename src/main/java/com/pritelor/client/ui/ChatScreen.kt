/*
 * Renders the chat conversation. It collects the repository's message list, connection state,
 * paging flags and auto-delete setting as lifecycle-aware state, and draws them as a reversed lazy
 * list between a title bar and an input bar. User actions flow back into ChatRepo: sending text or
 * picked and captured media, retrying failed sends, loading older history as the user scrolls up,
 * and deleting messages or changing auto-delete after a confirming dialog. A long-press dialog can
 * switch the screen into a multi-select mode that swaps both bars and turns taps into toggles on a
 * set of message keys. Private helpers draw each message row, the video bubble, the selection
 * circle, the avatar and a full-screen player whose ExoPlayer lives only while its dialog is
 * shown.
 */
package com.pritelor.client.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.StickyNote2
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.pritelor.client.CameraFiles
import com.pritelor.client.ChatRepo
import com.pritelor.client.Message
import com.pritelor.client.SendState
import com.pritelor.client.User
import com.pritelor.client.VideoUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Composable
fun ChatScreen(repo: ChatRepo, user: User) {
    // The list is treated as oldest-first: lastOrNull() is taken as the newest message, and
    // asReversed() feeds the reversed layout so that list index 0 sits at the bottom of the
    // screen.
    val messages by repo.messages.collectAsStateWithLifecycle()
    val conn by repo.conn.collectAsStateWithLifecycle()
    val hasMore by repo.hasMore.collectAsStateWithLifecycle()
    val loadingOlder by repo.loadingOlder.collectAsStateWithLifecycle()
    // Uses rememberSaveable, so a half-typed draft survives configuration changes; it is cleared
    // only after the send button hands it to the repository.
    var input by rememberSaveable { mutableStateOf("") }
    // Typed as Any? because the same Coil model slot takes either a server URL string or a local
    // Uri for an image that has not been uploaded yet.
    var viewerUrl by remember { mutableStateOf<Any?>(null) }       // 图片全屏查看（URL 或 Uri）
    var topMenuOpen by remember { mutableStateOf(false) }          // 标题栏「更多」菜单
    var showServerDialog by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Prefix joined with a message's content or thumbnail path to build the remote image, video
    // and cover URLs used by the rows below.
    val baseUrl = repo.prefs.serverUrl

    // 标记聊天页可见，离开时取消
    DisposableEffect(Unit) {
        // Set to true when the screen enters composition and back to false in onDispose, so the
        // flag covers exactly the time this screen is composed.
        repo.chatVisible = true
        onDispose { repo.chatVisible = false }
    }

    // 申请通知权限（Android 13+）
    val notifPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    // Keyed on Unit, so it runs once each time the screen enters composition. It asks only on API
    // 33+ and only while the permission is missing. The result callback is empty, so a denial
    // changes nothing on this screen.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Android 图片/视频选择器
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) repo.sendMedia(uri) }

    // 拍照：成功后再发
    var photoUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // photoUri is saveable so the capture target survives if the activity is recreated while the
    // camera app is in front. Without that, the result callback would find a null Uri and drop the
    // photo.
    val takePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        val uri = photoUri
        // The photo is sent only when the camera reports success and a target Uri is still held.
        // photoUri is cleared on success and on cancel alike, so a stale Uri is never reused.
        if (success && uri != null) repo.sendImage(uri)
        photoUri = null
    }
    // 打开系统相机拍照
    val openCamera: () -> Unit = {
        try {
            // The target Uri is created and stored before launching, because TakePicture writes
            // into it and the callback reads it back. When no app can handle the capture intent,
            // ActivityNotFoundException is caught and a short toast is shown instead.
            CameraFiles.newPhoto(context).also { uri ->
                photoUri = uri; takePicture.launch(uri)
            }
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "没有找到相机应用", Toast.LENGTH_SHORT).show()
        }
    }

    // 视频播放弹窗（点开视频播放）
    var playingUrl by remember { mutableStateOf<String?>(null) }

    // 自动删除时长（null=关闭）
    val autoDelete by repo.autoDelete.collectAsStateWithLifecycle()
    // 消息操作面板（长按气泡）、多选模式（底部栏）、删除确认、自动删除设置
    var actionFor by remember { mutableStateOf<Message?>(null) }
    // Only the mode flag is saveable, while the key set below uses plain remember. After a
    // recreation the screen can therefore come back in select mode with nothing selected.
    var selecting by rememberSaveable { mutableStateOf(false) }
    // Holds Message.key values, the same keys the lazy list uses, so selection follows a message
    // even when older pages are prepended.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) } // 消息 key 集合
    var confirmDelete by remember { mutableStateOf<List<Message>?>(null) }
    var showAutoDelete by remember { mutableStateOf(false) }
    // Clears the mode and the key set together. It is called from the back handler, the close icon
    // and after a confirmed delete.
    fun exitSelecting() { selecting = false; selected = emptySet() }
    // Enabled only while selecting, so outside that mode the back press falls through to the
    // normal handling.
    BackHandler(enabled = selecting) { exitSelecting() }

    // reverseLayout：停在底部=看最新；prepend 更旧消息时无需补偿滚动位置
    val visible = messages.asReversed()
    // 新消息：停在底部附近或自己发送的才滚到底，否则由用户手动控制
    val newest = messages.lastOrNull()
    // Keyed on the newest message's key, so this reruns when a message is appended but not when
    // older pages are prepended. It scrolls to the bottom only when the user is within the three
    // bottom-most items (index 0 to 2) or when the message is the user's own. For example, a user
    // reading at index 10 who receives someone else's message stays where they are.
    LaunchedEffect(newest?.key) {
        if (newest != null &&
            (listState.firstVisibleItemIndex <= 2 || newest.mine)) {
            listState.animateScrollToItem(0)   // 底部永远是最新，新消息回弹用动画
        }
    }

    // 可见的最旧一条位置交给仓库，按需加载更旧历史
    LaunchedEffect(listState) {
        // With reverseLayout, the last visible item index is the top-most, oldest row on screen,
        // and it is 0 before anything is laid out. snapshotFlow emits only when this index
        // changes, so maybeLoadMore is called once per new position rather than on every frame.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { last ->
                repo.maybeLoadMore(last)
            }
    }

    Scaffold(
        topBar = {
            if (selecting) {
                // 多选模式：替换标题栏（全选 / 取消）
                val allOn = messages.isNotEmpty() && selected.size >= messages.size
                Column(Modifier.windowInsetsPadding(WindowInsets.statusBars)
                    .background(MaterialTheme.colorScheme.surface)) {
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        IconButton({ exitSelecting() }) { Icon(Icons.Filled.Close, contentDescription = "退出") }
                        Spacer(Modifier.weight(1f))
                        TextButton({
                            // Select-all toggle. With fewer keys than messages, it selects every
                            // current key; otherwise it clears the set. For example, with 5
                            // messages and 3 selected, one tap selects all 5 and a second tap
                            // clears them.
                            selected = if (selected.size < messages.size) {
                                messages.mapTo(HashSet()) { it.key }
                            } else emptySet()
                        }) { Text(if (allOn) "取消全选" else "全选") }
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
                }
            } else {
                // 标题栏（带系统状态栏inset）+ 底部分界线
                Column(modifier = Modifier.windowInsetsPadding(WindowInsets.statusBars).background(MaterialTheme.colorScheme.surface)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f).padding(start = 8.dp)) {
                        Text(user.nickname, color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                        Text(connLabel(conn), color = MaterialTheme.colorScheme.outline, fontSize = 13.sp)
                    }
                    // 自动删除入口（当前开启时图标高亮，点开设置）
                    IconButton(onClick = { showAutoDelete = true }) {
                        Icon(
                            imageVector = Icons.Filled.History,
                            contentDescription = "自动删除",
                            tint = if (autoDelete != null) MaterialTheme.colorScheme.primary
                                   else MaterialTheme.colorScheme.outline
                        )
                    }
                    // 服务器设置
                    IconButton(onClick = { showServerDialog = true }) {
                        Icon(
                            imageVector = Icons.Filled.Dns,
                            contentDescription = "服务器设置",
                            tint = if (repo.prefs.resolvedIp != null) Color(0xFF4ADE80)
                                   else MaterialTheme.colorScheme.outline
                        )
                    }
                    // 更多：清空全部消息、退出登录
                    Box {
                        IconButton(onClick = { topMenuOpen = true }) {
                            Icon(Icons.Filled.MoreVert, contentDescription = "更多")
                        }
                        DropdownMenu(expanded = topMenuOpen, onDismissRequest = { topMenuOpen = false }) {
                            DropdownMenuItem(
                                text = { Text("清空全部消息") },
                                onClick = { topMenuOpen = false; repo.clearMessages() }
                            )
                            DropdownMenuItem(
                                text = { Text("退出登录", color = MaterialTheme.colorScheme.error) },
                                leadingIcon = {
                                    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null,
                                        tint = MaterialTheme.colorScheme.error)
                                },
                                onClick = { topMenuOpen = false; repo.logout() }
                            )
                        }
                    }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
                }
            }
        },
        bottomBar = {
            if (selecting) {
                // 多选删除栏（替代输入框）
                Surface(color = MaterialTheme.colorScheme.surface) {
                    // Delete targets are recomputed from the live message list, so only keys that
                    // still match a message count. The button is enabled only when at least one
                    // such message exists.
                    val targets = messages.filter { it.key in selected }
                    Row(
                        modifier = Modifier
                            .windowInsetsPadding(WindowInsets.safeDrawing)
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(if (selected.isEmpty()) "请选择消息"
                             else "已选择 ${selected.size} 条",
                            color = MaterialTheme.colorScheme.outline)
                        Spacer(Modifier.weight(1f))
                        Button(
                            onClick = { if (targets.isNotEmpty()) confirmDelete = targets },
                            enabled = targets.isNotEmpty(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.error,
                                contentColor = Color.White),
                            shape = RoundedCornerShape(20.dp)
                        ) { Text("删除") }
                    }
                }
            } else {
                // 底部输入栏：＋（信息/相册/拍照/视频）+ 输入框 + 发送按钮，键盘弹出时上顶
                Surface(color = MaterialTheme.colorScheme.surface) {
                    // The ＋ menu state is local to this bar, so it resets whenever the bar leaves
                    // composition, for example on entering select mode.
                    var menuOpen by remember { mutableStateOf(false) }
                    Row(
                        modifier = Modifier
                            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom))
                            .imePadding()
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // ＋ 操作菜单
                        Box {
                            IconButton(onClick = { menuOpen = true }) {
                                Icon(Icons.Filled.Add, contentDescription = "更多",
                                    tint = MaterialTheme.colorScheme.primary)
                            }
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                DropdownMenuItem(
                                    text = { Text("信息") },
                                    leadingIcon = { Icon(Icons.Filled.StickyNote2, contentDescription = null) },
                                    onClick = { menuOpen = false }   // 留空（无对应功能）
                                )
                                // The album and video entries share pickMedia and differ only in
                                // the media filter. Its callback passes any non-null Uri to
                                // repo.sendMedia; a cancelled pick returns null and sends nothing.
                                DropdownMenuItem(
                                    text = { Text("相册") },
                                    leadingIcon = { Icon(Icons.Filled.PhotoLibrary, contentDescription = null) },
                                    onClick = {
                                        menuOpen = false
                                        pickMedia.launch(PickVisualMediaRequest(
                                            ActivityResultContracts.PickVisualMedia.ImageOnly))
                                    }
                                )
                                DropdownMenuItem(
                                    text = { Text("拍照") },
                                    leadingIcon = { Icon(Icons.Filled.PhotoCamera, contentDescription = null) },
                                    onClick = { menuOpen = false; openCamera() }
                                )
                                DropdownMenuItem(
                                    text = { Text("视频") },
                                    leadingIcon = { Icon(Icons.Filled.VideoLibrary, contentDescription = null) },
                                    onClick = {
                                        menuOpen = false
                                        pickMedia.launch(PickVisualMediaRequest(
                                            ActivityResultContracts.PickVisualMedia.VideoOnly))
                                    }
                                )
                            }
                        }
                        // Multi-line input that grows up to 4 visible lines before scrolling
                        // inside the field.
                        OutlinedTextField(
                            value = input,
                            onValueChange = { input = it },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text("输入消息…") },
                            shape = RoundedCornerShape(22.dp),
                            singleLine = false,
                            maxLines = 4
                        )
                        Spacer(Modifier.width(8.dp))
                        // Enabled only for non-blank input. The raw text, including any
                        // surrounding whitespace, is passed to sendText and then the field is
                        // cleared.
                        Button(
                            onClick = {
                                repo.sendText(input)
                                input = ""
                            },
                            enabled = input.isNotBlank(),
                            shape = RoundedCornerShape(20.dp),
                            contentPadding = ButtonDefaults.ContentPadding
                        ) { Text("发送") }
                    }
                }
            }
        },
        // 不让 Scaffold 自动加系统 inset，由各栏自行处理
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding)
                .background(MaterialTheme.colorScheme.background),
            state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
            reverseLayout = true,   // 最新在底部；key 保证插入时不丢失滚动位置
            verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.Bottom)
        ) {
            // visible 是 messages 的反序（单一数据源），顶端显示更旧的加载状态
            itemsIndexed(visible, key = { _, m -> m.key }) { _, msg ->
                val isSelected = msg.key in selected
                // 多选模式下切换该消息的选中状态
                fun toggle() {
                    // No-op outside select mode. It adds or removes this message's key based on
                    // the isSelected value read during this composition.
                    if (selecting) selected = if (isSelected) selected - msg.key else selected + msg.key
                }
                // The whole row becomes a tap target only in select mode, so tapping anywhere
                // beside the bubble also toggles it.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .then(if (selecting) Modifier.clickable { toggle() } else Modifier),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 多选：居左圆圈（在消息左侧）
                    if (selecting) {
                        SelectCircle(selected = isSelected, emphasized = msg.mine,
                            modifier = Modifier.padding(end = 6.dp))
                    }
                    // While selecting, text, image and video taps and long presses all become
                    // toggles, so no viewer, player or action dialog opens. Retry still goes to the
                    // repository in either mode.
                    MessageRow(
                        message = msg,
                        serverUrl = baseUrl,
                        onImageClick = { model -> if (selecting) toggle() else viewerUrl = model },
                        onVideoClick = { url -> if (selecting) toggle() else playingUrl = url },
                        onRetry = { repo.retry(msg) },
                        onLongPress = { if (selecting) toggle() else actionFor = msg },
                        onTextTap = if (selecting) ({ toggle() }) else null
                    )
                }
            }
            // Emitted after the messages, so the reversed layout places the spinner at the top. It
            // shows while a page is loading, or while more history exists and the list is not
            // empty.
            if (loadingOlder || (hasMore && messages.isNotEmpty())) {
                item(key = "loading") {
                    Box(Modifier.fillMaxWidth().padding(8.dp),
                        contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    }
                }
            }
            // Placeholder text shown only when there are no messages at all; the spinner above is
            // suppressed in that case unless a load is already running.
            if (messages.isEmpty()) {
                item(key = "empty") {
                    Box(Modifier.fillMaxWidth().padding(24.dp),
                        contentAlignment = Alignment.Center) {
                        Text("开始聊天吧", color = MaterialTheme.colorScheme.outline)
                    }
                }
            }
        }
    }

    // 图片全屏查看（URL 远程图 / Uri 本地图）
    viewerUrl?.let { url ->
        Dialog(
            onDismissRequest = { viewerUrl = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // A tap anywhere on the black backdrop closes the viewer, as does the dialog's own
            // dismiss request.
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black)
                    .clickable { viewerUrl = null },
                contentAlignment = Alignment.Center
            ) {
                AsyncImage(
                    model = url,
                    contentDescription = "图片",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }

    // 视频播放（弹窗内嵌 ExoPlayer，自动播放 + 系统控制条）
    playingUrl?.let { url -> VideoPlayerDialog(url = url, onDismiss = { playingUrl = null }) }

    // 消息操作面板（长按气泡）：删除 / 多选（当前消息已选中）
    actionFor?.let { target ->
        AlertDialog(
            onDismissRequest = { actionFor = null },
            confirmButton = { TextButton({ actionFor = null }) { Text("取消") } },
            text = {
                Column {
                    // Closes the action panel first and opens the delete confirmation for just
                    // this message.
                    MenuRow("删除") { actionFor = null; confirmDelete = listOf(target) }
                    MenuRow("多选") {
                        actionFor = null
                        // Enters multi-select with the long-pressed message already selected, so
                        // the bottom bar immediately shows a count of 1.
                        selecting = true
                        selected = setOf(target.key)
                    }
                }
            }
        )
    }

    // 删除确认：文案按类型区分（图片/视频/消息）
    confirmDelete?.let { targets ->
        val what = when {
            // Title wording: a single target is named by its type (image, video, or any other type
            // as a message), while several targets are counted. For example, 3 targets give "3
            // 条消息".
            targets.size == 1 -> when (targets[0].type) {
                "image" -> "这张图片"
                "video" -> "这个视频"
                else -> "这条消息"
            }
            else -> "${targets.size} 条消息"
        }
        // The body text depends on whether any target has a server id. If none do, it says the
        // messages were never sent and will only be removed from this device. Confirming calls
        // deleteMessages, closes the dialog and leaves select mode; leaving select mode is
        // harmless when the delete came from the single-message path.
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text("删除$what？") },
            text = {
                val everywhere = targets.any { it.id != null }
                Text(if (everywhere) "删除后将从你的聊天记录中移除，无法恢复。"
                     else "还没发送成功，将从本机移除。")
            },
            confirmButton = {
                TextButton(onClick = {
                    repo.deleteMessages(targets)
                    confirmDelete = null
                    exitSelecting()
                }) { Text("删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = null }) { Text("取消") }
            }
        )
    }

    // 自动删除设置
    if (showAutoDelete) {
        AlertDialog(
            onDismissRequest = { showAutoDelete = false },
            title = { Text("自动删除") },
            text = {
                Column {
                    Text("开启后，超过设定时间的消息会从你的聊天记录中自动删除。",
                        fontSize = 13.sp, color = MaterialTheme.colorScheme.outline,
                        modifier = Modifier.padding(bottom = 8.dp))
                    // Puts the "off" choice, represented by null, first, followed by the durations
                    // from ChatRepo.AUTO_DELETE_OPTIONS.
                    val options = listOf<Long?>(null) + ChatRepo.AUTO_DELETE_OPTIONS
                    options.forEach { opt ->
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .clickable {
                                    showAutoDelete = false
                                    // The dialog closes on any choice, but setAutoDelete is called
                                    // only when the choice differs from the current value.
                                    if (opt != autoDelete) repo.setAutoDelete(opt)
                                }
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onClick is null so the radio button itself takes no input and the
                            // whole row handles the click.
                            RadioButton(selected = opt == autoDelete, onClick = null,
                                modifier = Modifier.padding(
                                    horizontal = 8.dp, vertical = 10.dp))
                            // A null option is labelled "关闭", meaning "off".
                            Text(if (opt == null) "关闭" else ChatRepo.autoDeleteLabel(opt),
                                fontSize = 15.sp)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton({ showAutoDelete = false }) { Text("关闭") }
            }
        )
    }

    // 服务器设置
    if (showServerDialog) {
        // Shown while the flag is set; the dialog is responsible for calling onDismiss to clear
        // it.
        ServerDialog(repo = repo, onDismiss = { showServerDialog = false })
    }
}

/** 弹窗式视频播放器（点视频才创建，关闭即释放）。 */
@Composable
private fun VideoPlayerDialog(url: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // A player is built per URL. Changing the URL builds a new one, and prepare plus playWhenReady
    // make playback start as soon as it is buffered.
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true   // 点开即播
        }
    }
    // Keyed on the player instance, so the old player is released both when the URL changes and
    // when the dialog leaves composition.
    DisposableEffect(player) { onDispose { player.release() } }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The factory is remembered per player so AndroidView receives a stable lambda. It runs
        // only when the view is created, attaching the player and hiding the next and previous
        // buttons.
        val playerFactory = remember(player) {
            { ctx: Context ->
                PlayerView(ctx).apply {
                    this.player = player
                    // 只保留播放/进度控制，去掉上一个/下一个
                    setShowNextButton(false)
                    setShowPreviousButton(false)
                }
            }
        }
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            // Fills the dialog. The close button is drawn after it so it sits on top of the video
            // surface.
            AndroidView(
                factory = playerFactory,
                modifier = Modifier.fillMaxSize()
            )
            // 自绘关闭按钮（避开状态栏）
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.TopEnd)
                    .statusBarsPadding().padding(8.dp)
            ) { Icon(Icons.Filled.Close, contentDescription = "关闭", tint = Color.White) }
        }
    }
}

@Composable
private fun MenuRow(label: String, onClick: () -> Unit) {
    // Full-width text row used as a dialog menu item; the clip comes before clickable so the press
    // ripple keeps the rounded corners.
    Text(
        text = label,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 14.dp),
        fontSize = 16.sp
    )
}

/** 单条聊天消息：头像(仅对方) + 气泡(文字/图片/视频) + 发送状态(仅自己的消息)。 */
@Composable
internal fun MessageRow(
    message: Message,
    serverUrl: String,
    onImageClick: (Any) -> Unit,
    onVideoClick: (String) -> Unit,
    onRetry: () -> Unit,
    onLongPress: (() -> Unit)?,
    onTextTap: (() -> Unit)? = null
) {
    // Captured once so the nested bubble modifiers can use the theme's primary color.
    val primary = MaterialTheme.colorScheme.primary
    // 点击/长按：两者都没有时不可点
    fun Modifier.press(onClick: (() -> Unit)?): Modifier = combinedClickable(
        enabled = onClick != null || onLongPress != null,
        onLongClick = onLongPress,
        onClick = { onClick?.invoke() }
    )
    // The column aligns own messages to the end and others to the start. The status line below
    // follows the same alignment.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (message.mine) Alignment.End else Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 左对齐显示头像；右对齐无头像
            if (!message.mine) Avatar()
            Box(Modifier.padding(horizontal = 6.dp)) {
                when (message.type) {
                    "text" -> {
                        // The corner on the sender's side is tightened to 4dp: top-end for own
                        // messages and top-start for others, while the other three corners stay at
                        // 14dp.
                        val shape = RoundedCornerShape(
                            topStart = if (message.mine) 14.dp else 4.dp,
                            topEnd = if (message.mine) 4.dp else 14.dp,
                            bottomEnd = 14.dp,
                            bottomStart = 14.dp
                        )
                        // Text bubbles tap through onTextTap (the select-mode toggle), else a tap
                        // does nothing and only the long press reaches onLongPress.
                        Text(
                            text = message.content,
                            color = if (message.mine) Color.White else MaterialTheme.colorScheme.onSurface,
                            fontSize = 15.sp,
                            lineHeight = 21.sp,
                            modifier = Modifier
                                .widthIn(max = 260.dp)
                                .clip(shape)
                                .background(if (message.mine) primary else Color.White)
                                .then(if (message.mine) Modifier
                                else Modifier.border(1.dp, Color(0xFFE6E8EB), shape))
                                .press(onTextTap)
                                .padding(horizontal = 12.dp, vertical = 9.dp)
                        )
                    }
                    "video" -> VideoBubble(message, serverUrl, onVideoClick, onLongPress)
                    else -> {
                        // This branch handles every type other than text and video. A local Uri is
                        // preferred while one is attached to the message; otherwise the URL is
                        // serverUrl plus content. The same model is passed to onImageClick, so the
                        // viewer opens exactly the image shown.
                        val model: Any = message.localUri ?: (serverUrl + message.content)
                        AsyncImage(
                            model = model,
                            contentDescription = "图片",
                            contentScale = ContentScale.Fit,
                            modifier = Modifier
                                .widthIn(max = 200.dp)
                                .heightIn(min = 60.dp, max = 260.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color(0xFFE9EBEE))  // 图片占位底色
                                .press { onImageClick(model) }
                        )
                    }
                }
            }
        }
        // 发送状态（发送中/上传百分比/已读未读/失败重试）
        if (message.mine) {
            // Chooses the status label and its color from the send state. While sending with
            // progress, the fraction is shown as a truncated percentage, so 0.426 becomes "上传中
            // 42%"; without progress it shows a plain "sending" label.
            val (text, color) = when (message.state) {
                SendState.SENDING -> {
                    val p = message.progress
                    (if (p != null) "上传中 ${(p * 100).toInt()}%" else "发送中…") to MaterialTheme.colorScheme.outline
                }
                SendState.FAILED -> "发送失败，点击重试" to MaterialTheme.colorScheme.error
                // For sent messages, the label shows read or unread depending on readByAdmin.
                SendState.SENT -> (if (message.readByAdmin) "已读" else "未读") to MaterialTheme.colorScheme.outline
            }
            // The status text becomes tappable only in the FAILED state, where it invokes onRetry.
            Text(
                text = text,
                color = color,
                fontSize = 11.sp,
                modifier = Modifier
                    .padding(top = 2.dp, end = 8.dp)
                    .then(if (message.state == SendState.FAILED) Modifier.clickable(onClick = onRetry) else Modifier)
            )
        }
    }
}

/** 视频消息气泡（微信式）：封面为底，中间播放，右下角时长；封面内显示上传进度。 */
@Composable
private fun VideoBubble(msg: Message, serverUrl: String,
                        onVideoClick: (String) -> Unit,
                        onLongPress: (() -> Unit)?) {
    // The aspect ratio comes from metadata when both sides are positive, clamped to the range 0.56
    // to 1.78, and defaults to 16:9 otherwise. For example, 1080×1920 gives 0.5625 and stays
    // inside the range, while 3840×1080 gives 3.56 and is clamped to 1.78.
    val meta = msg.meta
    // 竖视频窄、横视频宽
    val ratio = if (meta?.width != null && meta.height != null &&
        meta.width > 0 && meta.height > 0) {
        (meta.width.toFloat() / meta.height.toFloat()).coerceIn(0.56f, 1.78f)
    } else 16f / 9f
    // Landscape and square videos are 220dp wide, portrait ones 150dp. Height follows from the
    // aspect ratio, so 150dp at 0.5625 gives about 267dp.
    val w = if (ratio >= 1f) 220.dp else 150.dp

    // 封面：本地（Uri）优先，否则用服务端预览图
    val cover: Any? = msg.localThumb ?: meta?.thumb?.let { serverUrl + it }
    // A local Uri is preferred, so a message still on this device plays from the file; otherwise
    // playback uses serverUrl plus content.
    val videoUrl = msg.localUri?.toString() ?: (serverUrl + msg.content)
    // Counts as uploading only when the message is in SENDING with a progress value. A SENDING
    // message without progress still shows the play button and can be tapped.
    val uploading = msg.state == SendState.SENDING && msg.progress != null

    // Taps are ignored while uploading, but a long press still reaches onLongPress.
    Box(
        modifier = Modifier
            .width(w)
            .aspectRatio(ratio)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF1F2329))
            .combinedClickable(
                onLongClick = onLongPress,
                onClick = { if (!uploading) onVideoClick(videoUrl) }
            ),
        contentAlignment = Alignment.Center
    ) {
        // 封面
        if (cover != null) {
            AsyncImage(model = cover, contentDescription = "视频封面",
                contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }

        if (uploading) {
            // 上传中：进度环（圆形）+ 百分比，不显示播放按钮
            Box(
                Modifier.fillMaxSize().background(Color(0x88000000)),
                contentAlignment = Alignment.Center
            ) {
                // The progress is read through a lambda, so the ring follows msg.progress and
                // falls back to 0 when it is null.
                CircularProgressIndicator(
                    progress = { msg.progress ?: 0f },
                    modifier = Modifier.size(44.dp),
                    color = Color.White,
                    trackColor = Color(0x55FFFFFF)
                )
                // The percentage is truncated, not rounded, matching the status text under own
                // messages.
                Text("${((msg.progress ?: 0f) * 100).toInt()}%", color = Color.White, fontSize = 11.sp)
            }
        } else {
            // 中央播放按钮
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(RoundedCornerShape(23.dp))
                    .background(Color(0x99000000)),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.PlayArrow, contentDescription = "播放",
                    tint = Color.White, modifier = Modifier.size(30.dp))
            }
        }

        // 右下角时长
        meta?.duration?.let { d ->
            Text(
                text = VideoUtil.formatDuration(d),
                color = Color.White,
                fontSize = 11.sp,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0x88000000))
                    .padding(horizontal = 5.dp, vertical = 2.dp),
            )
        }
    }
}

/** 多选：消息左侧圆圈，选中=主题色实心+白勾，未选=空心描边。 */
@Composable
internal fun SelectCircle(selected: Boolean, emphasized: Boolean, modifier: Modifier = Modifier) {
    // Selected circles are filled with the theme primary color and show a white check. Unselected
    // ones are hollow, with a border color that depends on emphasized, which the list sets from
    // msg.mine.
    val accent = MaterialTheme.colorScheme.primary
    Box(
        modifier = modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(if (selected) accent else Color.Transparent)
            .border(2.dp, if (selected) accent else
                Color(if (emphasized) 0xFFB0B5BD else 0xFFE0E2E6), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        if (selected) Icon(Icons.Filled.Check, contentDescription = null,
            tint = Color.White, modifier = Modifier.size(16.dp))
    }
}

@Composable
private fun Avatar() {
    // Fixed person icon on a solid circle, shown only beside other people's messages. It takes no
    // parameters, so every such message gets the same avatar.
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFF2563EB)),
        contentAlignment = Alignment.Center
    ) {
        Icon(Icons.Filled.Person, contentDescription = null, tint = Color.White,
            modifier = Modifier.size(22.dp))
    }
}

/** 相对时间：今天 HH:mm / 昨天 HH:mm / 今年 M月d日 HH:mm / 跨年 yyyy年M月d日 HH:mm。 */
internal fun formatTime(ts: Long): String {
    // Builds calendars for now and for ts in the device default time zone. The HH:mm part is then
    // formatted with Locale.CHINA.
    val now = Calendar.getInstance()
    val day = Calendar.getInstance().apply { timeInMillis = ts }
    val hm = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(ts))
    val sameYear = now.get(Calendar.YEAR) == day.get(Calendar.YEAR)
    // The day-of-year difference is only meaningful within one year, which is why every branch
    // that uses it also requires sameYear.
    val diffDays = now.get(Calendar.DAY_OF_YEAR) - day.get(Calendar.DAY_OF_YEAR)
    return when {
        // Same year and same day gives the bare time, and a difference of 1 adds the yesterday
        // prefix. For example, a message from 23:10 on the previous day shows "昨天 23:10".
        sameYear && diffDays == 0 -> hm
        sameYear && diffDays == 1 -> "昨天 $hm"
        // Any other date in the current year, including future ones with a negative difference,
        // shows month and day. A date in another year, including 31 December seen on 1 January,
        // adds the year.
        sameYear -> SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(ts))
        else -> SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA).format(Date(ts))
    }
}
