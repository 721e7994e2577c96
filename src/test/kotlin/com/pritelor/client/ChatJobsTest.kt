/*
 * Drives the chat screen end to end against the stub server. Each test registers and approves an
 * account and logs in through the form. It then acts as the user through the UI and as the admin
 * through the server. It checks both the repo's message list and the server's store. Waits poll
 * the UI and the repo while idling the main looper; they do not sleep.
 */
package com.pritelor.client

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 5, 6, 10–13: text, receiving, retry, paging, deletion, auto-delete. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest : AppHarness() {

    @Test fun sentTextIsSendingThenUnreadThenRead() {
        account("amy")
        loginAs("amy")
        // Each message's states in the order they first show; the socket's copy may come before the answer.
        val states = mutableMapOf<String, MutableSet<SendState>>()
        // Unconfined starts collecting at once on this thread, before anything is sent. The sets
        // skip repeated states and keep them in first-seen order.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch {
            repo.messages.collect { list ->
                list.filter { it.mine }.forEach { states.getOrPut(it.content) { linkedSetOf() } += it.state }
            }
        }
        for (text in listOf("第一条", "第二条")) {
            typeMessage(text)
            click("发送")
        }
        // Two "未读" labels mean both sends were answered. Checking SENT as well rules out a copy
        // still marked as sending.
        waitUntil {
            compose.onAllNodesWithText("未读").fetchSemanticsNodes().size == 2 &&
                repo.messages.value.all { it.state == SendState.SENT }
        }
        watch.cancel()
        // Each text must go exactly SENDING then SENT, with no other state in between.
        assertEquals(mapOf("第一条" to listOf(SendState.SENDING, SendState.SENT),
            "第二条" to listOf(SendState.SENDING, SendState.SENT)), states.mapValues { it.value.toList() })
        assertEquals(listOf("第一条", "第二条"), texts())
        // The server must hold them in the order they were typed.
        assertEquals(listOf("第一条", "第二条"), server.messagesOf("amy").map { it.content })
        // The admin reading them must turn both labels to "已读".
        server.readAsAdmin("amy")
        waitUntil { compose.onAllNodesWithText("已读").fetchSemanticsNodes().size == 2 }
    }

    @Test fun receivedMessageIsReadWhileVisibleAndNotifiedWhileHidden() {
        // Posting notifications needs this runtime permission on newer Android versions, so the
        // test grants it first.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        account("bea")
        val scenario = loginAs("bea")
        server.sendAsAdmin("bea", "text", "在吗")
        waitText("在吗")
        // While the chat is visible, an incoming message is marked read on the server.
        waitUntil { server.messagesOf("bea").all { it.readByUser } }

        // CREATED stops the activity, so the app is no longer visible.
        scenario.moveToState(Lifecycle.State.CREATED)
        server.sendAsAdmin("bea", "text", "第二条")
        server.sendAsAdmin("bea", "text", "第三条")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil {
            // Two unseen messages show under one title that carries the count 2.
            notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "在线聊天（2 条新消息）" }
        }
        // single() requires exactly one posted notification, and its tap intent must open
        // MainActivity.
        val opens = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        // A message that arrived while the app was hidden stays unread on the server.
        assertFalse(server.messagesOf("bea").last().readByUser)
    }

    @Test fun failedSendIsRetriedByTap() {
        account("cal")
        loginAs("cal")
        val address = repo.prefs.serverUrl
        // Requests now go to a local port where the send fails.
        repo.prefs.serverUrl = "http://127.0.0.1:9"
        typeMessage("稍后重试")
        click("发送")
        waitText("发送失败，点击重试")
        repo.prefs.serverUrl = address
        // Tapping the failed message resends it once the address works again.
        click("发送失败，点击重试")
        waitText("未读")
        // Exactly one copy must reach the server.
        assertEquals(listOf("稍后重试"), server.messagesOf("cal").map { it.content })
    }

    @Test fun olderHistoryLoadsWhenScrollingUp() {
        account("dot")
        // Sixty messages exist before login, more than one page holds.
        repeat(60) { server.sendAsAdmin("dot", "text", "历史$it") }
        loginAs("dot")
        waitText("历史59")
        // The first page holds 50, and hasMore says older messages exist.
        assertEquals(50, repo.messages.value.size)
        assertTrue(repo.hasMore.value)
        // Scrolling to index 49, the last loaded item, asks for the next page. The remaining 60 −
        // 50 = 10 fit in it, so hasMore turns false.
        compose.onNode(hasScrollAction()).performScrollToIndex(49)
        waitUntil { repo.messages.value.size == 60 }
        assertFalse(repo.hasMore.value)
        // Older messages go in front, so the oldest comes first in the list.
        assertEquals("历史0", texts().first())
        // Index 59 is the last of the 60, the oldest message, which must be drawn.
        compose.onNode(hasScrollAction()).performScrollToIndex(59)
        waitText("历史0")
    }

    @Test fun deleteOneSeveralUnsentPushedAndAll() {
        account("eva")
        loginAs("eva")
        for (text in listOf("一", "二", "三")) {
            typeMessage(text)
            click("发送")
        }
        waitUntil {
            compose.onAllNodesWithText("未读").fetchSemanticsNodes().size == 3 &&
                texts() == listOf("一", "二", "三") && repo.messages.value.all { it.state == SendState.SENT }
        }
        // A long press opens the message menu, and the second "删除" confirms in the dialog.
        compose.onNodeWithText("一").performTouchInput { longClick() }
        click("删除")
        waitText("删除这条消息？")
        click("删除")
        // The message must be gone both on the server and locally.
        waitUntil { server.messagesOf("eva").map { it.content } == listOf("二", "三") && "一" !in texts() }

        compose.onNodeWithText("二").performTouchInput { longClick() }
        // In select mode a tap toggles a message. Adding 三 makes 2, taking out 二 makes 1, and "全选"
        // selects both remaining messages.
        click("多选")
        click("三")
        waitText("已选择 2 条")
        click("二")
        waitText("已选择 1 条")
        click("全选")
        waitText("已选择 2 条")
        click("删除")
        waitText("删除2 条消息？")
        // The dialog's confirm button is the last node with that text, because the selection bar's
        // delete button has it too.
        compose.onAllNodesWithText("删除").onLast().performClick()
        waitUntil { server.messagesOf("eva").isEmpty() && texts().isEmpty() }

        val address = repo.prefs.serverUrl
        // Same failing address as in the retry test, so the send fails and the message stays local
        // only.
        repo.prefs.serverUrl = "http://127.0.0.1:9"
        typeMessage("没发出去")
        click("发送")
        waitText("发送失败，点击重试")
        compose.onNodeWithText("没发出去").performTouchInput { longClick() }
        click("删除")
        // An unsent message gets a different prompt, because only the local copy is removed.
        waitText("还没发送成功，将从本机移除。")
        click("删除")
        waitUntil { texts().isEmpty() }
        repo.prefs.serverUrl = address

        // sendAsAdmin returns what server.delete takes to remove that message.
        val pushed = server.sendAsAdmin("eva", "text", "撤回")
        server.sendAsAdmin("eva", "text", "保留")
        waitText("保留")
        // A deletion made on the server must reach the app with no user action, leaving only the
        // other message.
        server.delete("eva", listOf(pushed))
        waitUntil { texts() == listOf("保留") }

        // The first "更多" opens the menu that holds "清空全部消息".
        compose.onAllNodesWithContentDescription("更多")[0].performClick()
        click("清空全部消息")
        waitUntil { server.messagesOf("eva").isEmpty() && texts().isEmpty() }
    }

    @Test fun autoDeleteChoiceAndSettingsPush() {
        account("fox")
        loginAs("fox")
        server.sendAsAdmin("fox", "text", "新消息")
        waitText("新消息")
        // A message from an earlier page, two hours old.
        repo.upsert(Message(9_999, null, "admin", "text", "旧消息", System.currentTimeMillis() - 7_200_000))
        compose.onNodeWithContentDescription("自动删除").performClick()
        click("1小时")
        // Choosing 1 hour drops the two-hour-old message at once and keeps the fresh one.
        waitUntil { texts() == listOf("新消息") }
        waitUntil { lastToast() == "已开启：超过1小时的消息会自动删除" }
        // The server stores the limit in seconds, so one hour is 3,600.
        assertEquals(3_600L, runBlocking { repo.api.getAutoDelete() })

        // Another session of the same user turns it off; the socket pushes the change.
        val (token, _) = runBlocking { repo.api.login("fox", "pw123") }
        // The app sends nothing here, so the change has to reach it from the server.
        OkHttpClient().newCall(
            Request.Builder().url("${server.url}/api/user/settings").header("Authorization", "Bearer $token")
                .put("""{"autoDelete":null}""".toRequestBody()).build()
        ).execute().close()
        waitUntil { repo.autoDelete.value == null }
    }
}
