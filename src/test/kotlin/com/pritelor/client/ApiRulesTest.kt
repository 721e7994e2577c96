/*
 * Runs Api against a local MockWebServer and checks the status, code and message of each
 * ApiException it throws. Robolectric supplies the Context that Prefs needs.
 */
package com.pritelor.client

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Api's error mapping: the server's error, a bare status, the network and a bad address. */
@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    private val web = MockWebServer()
    /**
     * Asking for the url starts the mock server, and the app is pointed at its root.
     */
    private val prefs = Prefs(ApplicationProvider.getApplicationContext()).apply { serverUrl = web.url("/").toString() }
    private val api = Api(OkHttpClient(), prefs)

    @After fun stop() = web.shutdown()

    /**
     * Any failing call shows the mapping under test, and api.me() is simply one request. If the
     * call succeeded, casting null would fail the test.
     */
    private fun failure(): ApiException = runCatching { runBlocking { api.me() } }.exceptionOrNull() as ApiException

    private fun ApiException.parts() = Triple(status, code, message)

    @Test fun serverErrorAndBareStatusAreMapped() {
        web.enqueue(MockResponse().setResponseCode(403).setBody("""{"error":"pending","message":"等待审核"}"""))
        assertEquals(Triple(403, "pending", "等待审核"), failure().parts())
        web.enqueue(MockResponse().setResponseCode(502).setBody("<html>bad gateway</html>"))
        // A body that is not the JSON error shape falls back to code http_<status> and a message
        // that holds both.
        assertEquals(Triple(502, "http_502", "请求失败（502 http_502）"), failure().parts())
    }

    @Test fun networkAndBadAddressAreMapped() {
        // With the server shut down the connection fails before any response, hence status 0.
        web.shutdown()
        assertEquals(Triple(0, "network", "无法连接服务器，请检查网络或服务器地址"), failure().parts())
        // A value with no scheme cannot form a request URL, which maps to bad_url with status 0.
        prefs.serverUrl = "chat server"
        assertEquals(Triple(0, "bad_url", "服务器地址格式不正确"), failure().parts())
    }
}
