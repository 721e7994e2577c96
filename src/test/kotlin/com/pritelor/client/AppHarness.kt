package com.pritelor.client

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ChatServer

/** Starts the stub chat server, points the app at it, and drives the app as a user does. */
abstract class AppHarness {
    @get:Rule val compose = createEmptyComposeRule()
    val server = ChatServer()
    val app: App get() = ApplicationProvider.getApplicationContext()
    val repo: ChatRepo get() = app.repo

    @Before fun startServer() {
        // Each test has its own cache folder, but FileProvider keeps the first one's in a static.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        repo.prefs.serverUrl = server.start()
    }
    @After fun stopServer() = server.shutdown()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** A registered account that the other side has approved. */
    fun account(username: String, nickname: String = "昵称$username", password: String = "pw123") {
        runBlocking { repo.api.register(username, password, nickname) }
        server.approve(username)
    }

    /** Launches the app, logs in through the form and waits until the chat is online. */
    fun loginAs(username: String, password: String = "pw123"): ActivityScenario<MainActivity> =
        launch().also { login(username, password) }

    /** Logs in through the form on screen and waits until the chat is online. */
    fun login(username: String, password: String = "pw123") {
        type("用户名", username)
        type("密码", password)
        click("登录")
        waitText("在线")
    }

    fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    fun typeMessage(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    fun waitText(text: String, substring: Boolean = false) = waitUntil {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Moves the app's clock, running the delays that fall due (reconnect back-off). */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    fun texts(): List<String> = repo.messages.value.map { it.content }
}
