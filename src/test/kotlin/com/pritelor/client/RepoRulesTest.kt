/*
 * Drives ChatRepo against the harness's in-memory server, checking how it merges confirmed
 * messages into optimistic ones, pages older history, prunes by the auto-delete window, retries a
 * lost socket and ends the session when refused. Most tests log in first and then wait with
 * settle. settle runs the Robolectric main looper and polls on real time, because the repo's
 * network answers come from other threads and are posted back. Timed back-off waits are advanced
 * separately with idleFor.
 */
package com.pritelor.client

import android.os.Looper
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** ChatRepo's rules: merging, paging, pruning, the socket's back-off and 4001, the session's start. */
@RunWith(RobolectricTestRunner::class)
class RepoRulesTest : AppHarness() {

    /** Runs the main looper until the condition holds, without moving the clock. */
    private fun settle(condition: () -> Boolean) {
        // Gives up after 10 s of wall time. check then throws "not settled", so a condition that
        // never holds fails the test instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // idle runs only the tasks already due on the main looper, so posted network answers
            // are delivered without firing delayed retries early.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "not settled" }
            Thread.sleep(10)
        }
    }

    /**
     * An unconfined collector appends each notice as soon as it is emitted, so assertions can read
     * the list right after settle.
     */
    private fun notices(): MutableList<String> = mutableListOf<String>().also { seen ->
        CoroutineScope(Dispatchers.Unconfined).launch { repo.notices.collect { seen += it } }
    }

    private fun loginAndWait(username: String) {
        runBlocking { repo.login(username, "pw123") }
        // Online, with the history loaded after login and again after "ready".
        settle { repo.conn.value == ConnState.ONLINE && server.requests.count { it == "GET /api/user/messages" } >= 2 }
        Thread.sleep(200) // lets both answers land
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun upsertReplacesOptimisticCopyWithoutDoubling() {
        // The optimistic copy has no server id, only the local key, which upsert uses to find it.
        val local = Message(null, "local-1", "user", "text", "hi", 1_000, state = SendState.SENDING)
        val other = Message(5, null, "admin", "text", "later", 2_000)
        val confirmed = Message(7, null, "user", "text", "hi", 1_500)
        repo.messages.value = listOf(local, other)
        repo.upsert(confirmed, "local-1")
        // The confirmed message takes the local copy's slot and is not added a second time.
        assertEquals(listOf(confirmed, other), repo.messages.value)

        repo.messages.value = listOf(local, other)
        repo.upsert(confirmed)            // the socket's push comes first
        repo.upsert(confirmed, "local-1") // then the send's answer
        // Even after the push has already inserted id 7, the later answer carrying the local key
        // removes the optimistic copy rather than leaving two entries.
        assertEquals(listOf(confirmed, other), repo.messages.value)
    }

    @Test fun hasMoreFollowsPageSizeAndSurvivesReconnect() {
        account("pam")
        // 50 messages is exactly the server's default page of 50, so a full first page leaves
        // hasMore true.
        repeat(50) { server.sendAsAdmin("pam", "text", "m$it") }
        loginAndWait("pam")
        settle { repo.messages.value.size == 50 }
        assertTrue(repo.hasMore.value)
        // The page can come back before loadOlder returns, so the requests are counted.
        val loads = { server.requests.count { it == "GET /api/user/messages" } }
        val loaded = loads()
        // With 50 loaded, index 44 must not request anything, while index 45 must request one
        // older page.
        repo.maybeLoadMore(44)
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(loaded, loads())
        repo.maybeLoadMore(45)
        settle { loads() == loaded + 1 && !repo.loadingOlder.value }
        // The older page came back empty, shorter than a page, so hasMore turns false.
        assertFalse(repo.hasMore.value)

        val sockets = server.requests.count { it == "GET /ws" }
        server.dropConnections()
        settle { repo.conn.value == ConnState.OFFLINE }
        idleFor(1_000)
        // At least four loads: two from the login, the older page, and at least one after the
        // reconnect.
        settle { repo.conn.value == ConnState.ONLINE && server.requests.count { it == "GET /api/user/messages" } >= 4 }
        assertTrue(server.requests.count { it == "GET /ws" } > sockets)
        // Reloading history on reconnect must not set hasMore back to true.
        assertFalse(repo.hasMore.value)
    }

    @Test fun pruningKeepsUnsentAndRecentMessages() {
        account("pia")
        loginAndWait("pia")
        // Two hours old, so older than the one-hour window set below.
        val old = System.currentTimeMillis() - 7_200_000
        val unsent = Message(null, "local-9", "user", "text", "未发出", old, state = SendState.FAILED)
        val recent = Message(3, null, "admin", "text", "新", System.currentTimeMillis())
        repo.messages.value = listOf(Message(2, null, "admin", "text", "旧", old), unsent, recent)
        repo.setAutoDelete(3_600)
        settle { repo.autoDelete.value == 3_600L }
        // The old confirmed message is pruned, but the failed local one is kept despite its age,
        // as is the recent one.
        assertEquals(listOf(unsent, recent), repo.messages.value)
    }

    @Test fun lostSocketRetriesWithDoublingBackOffResetOnReady() {
        account("rex")
        loginAndWait("rex")
        var attempts = 0
        CoroutineScope(Dispatchers.Unconfined).launch {
            repo.conn.collect { if (it == ConnState.CONNECTING) attempts++ }
        }
        val address = repo.prefs.serverUrl
        // Points the repo at an unreachable address so every retry fails and the delay keeps
        // doubling.
        repo.prefs.serverUrl = "http://127.0.0.1:9"
        server.dropConnections()
        // Each round checks that no new attempt starts at wait − 1 ms and that the next one starts
        // at wait, giving delays of 1 s, 2 s and 4 s.
        for ((done, wait) in listOf(1_000L, 2_000L, 4_000L).withIndex()) {
            settle { repo.conn.value == ConnState.OFFLINE && attempts == done }
            idleFor(wait - 1)
            assertEquals(done, attempts)
            // Restoring the real address before the fourth attempt lets it succeed, and its ready
            // resets the back-off.
            if (wait == 4_000L) repo.prefs.serverUrl = address
            idleFor(1)
            assertEquals(done + 1, attempts)
        }
        settle { repo.conn.value == ConnState.ONLINE }
        server.dropConnections()
        settle { repo.conn.value == ConnState.OFFLINE }
        idleFor(1_000) // back to the first step after "ready"
        settle { repo.conn.value == ConnState.ONLINE }
    }

    @Test fun socketRefusalWith4001LogsOut() {
        account("sal")
        loginAndWait("sal")
        val seen = notices()
        // The server's socket closes with 4001 on an unknown token, which the repo must turn into
        // a logout with this notice.
        repo.prefs.token = "stale"
        server.dropConnections()
        settle { repo.conn.value == ConnState.OFFLINE }
        idleFor(1_000)
        settle { repo.auth.value == AuthState.LoggedOut }
        assertEquals(listOf("登录已失效或账号已被停用"), seen)
    }

    @Test fun startEndsOn401AndKeepsCachedUserWhenUnreachable() {
        account("tia", nickname = "缇娅")
        val (_, user) = runBlocking { repo.api.login("tia", "pw123") }
        // A token the server rejects with 401, plus a cached user, is what start finds.
        repo.prefs.token = "expired"
        repo.prefs.user = user
        // Created off the main thread, the new repo's start waits for the looper, so no notice is missed.
        thread { app.onCreate() }.join()
        val seen = notices()
        settle { repo.auth.value == AuthState.LoggedOut }
        assertEquals(listOf("登录已失效，请重新登录"), seen)

        repo.prefs.token = "any"
        repo.prefs.user = user
        // With the server unreachable, start keeps the cached user logged in instead of logging
        // out.
        repo.prefs.serverUrl = "http://127.0.0.1:9"
        app.onCreate()
        settle { repo.auth.value is AuthState.LoggedIn }
        assertEquals(AuthState.LoggedIn(user), repo.auth.value)
    }
}
