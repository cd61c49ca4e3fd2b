/*
 * Test helpers: string builders for the server's JSON, FakeApi serving that JSON through
 * MockWebServer, and AppTest, which builds a fresh AppContainer against the server and launches
 * MainActivity. A test sets its routes, calls start with any setup for the container, then waits
 * for text.
 */
package com.example.zunio

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import com.google.common.util.concurrent.MoreExecutors
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Wraps already-encoded JSON in the data envelope; nothing is quoted or escaped.
 */
fun ok(data: String) = """{"data":$data}"""
fun user(id: Long, nickname: String) = """{"id":$id,"nickname":"$nickname","email":"$nickname@zunio.ro"}"""
fun auth(id: Long, nickname: String) = ok("""{"user":${user(id, nickname)},"token":"t$id"}""")
/**
 * The body is inserted raw, so it must not contain quotes.
 */
fun message(id: Long, sender: Long, body: String) = """{"id":$id,"sender_id":$sender,"type":"text","body":"$body"}"""
/**
 * The peer's id is the conversation id plus one, so conversation(5, …) has peer 6; last is raw
 * JSON and null by default.
 */
fun conversation(id: Long, peer: String, status: String = "active", last: String = "null", unread: Int = 0, incoming: Boolean = false) =
    """{"id":$id,"status":"$status","is_incoming_request":$incoming,"peer":${user(id + 1, peer)},"last_message":$last,"unread_count":$unread}"""

/** MockWebServer answering "METHOD /api/path" from routes; every request is recorded with its body. */
class FakeApi {
    /**
     * Concurrent collections, because the server thread reads routes and adds requests while the
     * test thread writes and reads them.
     */
    val routes = ConcurrentHashMap<String, Pair<Int, String>>()
    val requests = CopyOnWriteArrayList<String>()
    val server = MockWebServer().apply {
        dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // encodedPath leaves out the query string, so one key matches a route with any
                // query.
                val key = "${request.method} ${request.requestUrl!!.encodedPath}"
                requests += "$key ${request.body.readUtf8()}"
                // Unrouted requests get a 404 in the error envelope.
                val (code, body) = routes[key] ?: (404 to """{"data":null,"error":{"code":"not_found","message":"nu"}}""")
                return MockResponse().setResponseCode(code).setBody(body)
            }
        }
    }

    /**
     * A bare JSON answer is served with status 200.
     */
    operator fun set(key: String, json: String) = set(key, 200 to json)

    operator fun set(key: String, answer: Pair<Int, String>) {
        routes[key] = answer
    }
}

/** Starts MainActivity with the real Application, its AppContainer pointed at FakeApi. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val api = FakeApi()
    val app: ZunioApp = ApplicationProvider.getApplicationContext<Application>() as ZunioApp

    /**
     * setup runs on the new container before the activity launches, so any tokens or credentials
     * it stores are there for the first screen.
     */
    fun start(calls: ExecutorService = MoreExecutors.newDirectExecutorService(), setup: AppContainer.() -> Unit = {}) {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // By default calls run on the calling thread, so suspended UI code resumes on the main thread as on a device.
        val http = OkHttpClient.Builder().dispatcher(Dispatcher(calls)).build()
        app.container = AppContainer(app, api.server.url("/api/").toString(), http).apply(setup)
        ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Waits up to 5 s for a node whose whole text equals text.
     */
    fun waitFor(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @After fun stopServer() = api.server.shutdown()
}
