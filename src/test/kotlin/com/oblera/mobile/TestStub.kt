package com.oblera.mobile

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.api.ApiClient
import com.oblera.stub.StubServer
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: the backend stand-in (stubs/) started in-process on a free port of 127.0.0.1, with
 * its quote timer off (tests call [StubServer.tick]), and the app pointed at it by its own
 * server-address setting.
 */
object TestStub {
    /** The App's container (Robolectric). */
    fun container(): AppContainer = ApplicationProvider.getApplicationContext<App>().container

    /** Runs the main looper until [cond] holds (Robolectric); fails after [timeoutMs]. */
    fun idleUntil(timeoutMs: Long = 60_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "not reached in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private var previous: AppContainer? = null

    /**
     * Starts a stand-in and sets the App's server address to it (Robolectric). The container of the
     * test before is shut down first, so its quote feed and coroutines don't run into this test.
     */
    fun start(container: AppContainer = container()): StubServer {
        previous?.takeIf { it !== container }?.let { it.quotes.stop(); it.scope.cancel() }
        previous = container
        val stub = StubServer(tickMillis = 0).start()
        pointAt(container, stub.baseUrl)
        return stub
    }

    fun pointAt(container: AppContainer, baseUrl: String) {
        runBlocking { container.settings.setApiBaseUrl(baseUrl) }
        idleUntil { container.settings.apiBaseUrl() == baseUrl }
    }

    /** Signs the App in with a demo account through AuthStore (Robolectric). */
    fun login(container: AppContainer = container(), name: String = "陳柏宇", email: String = "chen@demo.local") {
        runBlocking { container.auth.loginDev(name, email) }
    }

    /** An ApiClient of its own signed in as [email], e.g. for a second user. */
    fun api(stub: StubServer, name: String, email: String): ApiClient {
        var token: String? = null
        val api = ApiClient({ stub.baseUrl }, { token })
        token = runBlocking { api.loginDev(name, email) }.token
        return api
    }
}

/**
 * Test helper: a server on 127.0.0.1 in front of [stub] that passes every request on, but holds the
 * first one whose path matches [held] until [release] opens, so a test can act while that request
 * is in flight. [reached] opens when it arrives, [served] once its answer is handed back.
 */
class HoldingProxy(stub: StubServer, held: (String) -> Boolean) : AutoCloseable {
    val reached = CountDownLatch(1)
    val release = CountDownLatch(1)
    val served = CountDownLatch(1)
    private val client = OkHttpClient()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                val hold = reached.count > 0 && held(path)
                if (hold) { reached.countDown(); release.await() }
                val body = request.body.readByteArray().takeIf { request.method != "GET" }?.toRequestBody()
                val out = Request.Builder().url(stub.baseUrl + path).method(request.method!!, body)
                request.getHeader("Authorization")?.let { out.header("Authorization", it) }
                client.newCall(out.build()).execute().use { r ->
                    return MockResponse().setResponseCode(r.code).setBody(r.body!!.string())
                        .also { if (hold) served.countDown() }
                }
            }
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    val baseUrl = "http://127.0.0.1:${server.port}"

    override fun close() {
        release.countDown()
        server.shutdown()
    }
}
