/*
 * Drives the app's Compose screens end to end against the harness server: restoring a stored
 * session, changing the server address, registering, logging in, each way of ending the session,
 * going offline and back, and the foreground chat service. Steps address fields and buttons by the
 * Chinese labels passed to the AppHarness helpers. Waits poll until a text appears or a repo state
 * holds.
 */
package com.pritelor.client

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1–4, 14–16: start, server address, register, login, logout, connection, service. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest : AppHarness() {

    @Test fun startRestoresStoredSessionIntoChat() {
        account("ann", nickname = "安妮")
        val (token, user) = runBlocking { repo.api.login("ann", "pw123") }
        repo.prefs.token = token
        repo.prefs.user = user
        app.onCreate() // the process starts again with the stored session
        launch()
        waitText("安妮")
        waitText("在线")
        // The restored session is checked with the server through /api/user/me.
        assertTrue(server.requests.contains("GET /api/user/me"))
    }

    @Test fun serverAddressIsSavedUsedAndReconnects() {
        account("sam")
        val address = repo.prefs.serverUrl
        // Starts from an unreachable address, so only the address typed in the dialog can make
        // login work.
        repo.prefs.serverUrl = "http://127.0.0.1:9"
        launch()
        click("服务地址")
        // The typed address ends with a slash, which the saved value must not keep.
        type("服务器地址", "$address/")
        click("保存")
        waitUntil { repo.prefs.resolvedIp == "127.0.0.1" }
        assertEquals(address, repo.prefs.serverUrl)
        type("用户名", "sam"); type("密码", "pw123"); click("登录")
        waitText("在线")
        val sockets = server.requests.count { it == "GET /ws" }
        compose.onNodeWithContentDescription("服务器设置").performClick()
        // Saving the unchanged address while online still reconnects, which shows as a new GET
        // /ws.
        click("保存")
        waitUntil { server.requests.count { it == "GET /ws" } > sockets && repo.conn.value == ConnState.ONLINE }
    }

    @Test fun registerRefusesBadFormsAndShowsServerAnswer() {
        launch()
        click("没有账号？注册")
        // The empty form gets the client's own message, which differs from the server's
        // 用户名和密码不能为空.
        click("注册")
        waitText("请输入用户名和密码")
        type("用户名", "bob"); type("昵称", "鲍勃"); type("密码", "secret"); type("确认密码", "other")
        click("注册")
        waitText("两次输入的密码不一致")
        type("确认密码", "secret")
        click("注册")
        waitText("注册成功，请等待管理员审核")
        // Submitting the same form again gets the server's username_taken answer.
        click("注册")
        waitText("用户名已被占用")
    }

    @Test fun loginRefusesBadInputThenOpensChatWithHistory() {
        account("cat", nickname = "小猫")
        server.sendAsAdmin("cat", "text", "欢迎")
        server.sendAsAdmin("cat", "text", "有问题请留言")
        launch()
        type("用户名", "")
        click("登录")
        waitText("请输入用户名和密码")
        type("用户名", "cat"); type("密码", "wrong")
        click("登录")
        waitText("用户名或密码错误")
        type("密码", "pw123")
        click("登录")
        waitText("小猫")
        waitText("在线")
        waitText("欢迎")
        waitText("有问题请留言")
    }

    @Test fun logoutFromMenuKickAndApi401EachEndTheSession() {
        account("dan")
        loginAs("dan")
        // Takes the first match, since more than one node can carry this description.
        compose.onAllNodesWithContentDescription("更多")[0].performClick()
        click("退出登录")
        waitText("登录")
        assertNull(repo.prefs.token)

        login("dan")
        // A kicked frame with account_rejected ends the session and shows the rejection toast.
        server.kick("dan", "account_rejected")
        waitUntil { repo.auth.value == AuthState.LoggedOut }
        waitUntil { lastToast() == "账号审核未通过" }

        account("eve")
        login("eve")
        // A revoked token makes the next API call fail with 401, which also logs out.
        repo.prefs.token = "revoked"
        repo.sendText("还在吗")
        waitUntil { repo.auth.value == AuthState.LoggedOut }
        waitUntil { lastToast() == "登录已失效，请重新登录" }
    }

    @Test fun lostSocketGoesOfflineAndReconnectsAfterBackOff() {
        account("fay")
        loginAs("fay")
        server.dropConnections()
        waitUntil { repo.conn.value == ConnState.OFFLINE }
        waitText("离线")
        // The first retry comes after 1 s.
        idleFor(1_000)
        waitText("在线")
    }

    @Test fun chatServiceRunsWhileLoggedIn() {
        account("gus")
        loginAs("gus")
        val started = shadowOf(app).nextStartedService
        assertEquals(ChatService::class.java.name, started.component!!.className)
        // Runs the recorded start intent through Robolectric's service controller to check that
        // the service goes foreground with a notification.
        val service = Robolectric.buildService(ChatService::class.java, started).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        repo.logout()
        assertEquals(ChatService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
