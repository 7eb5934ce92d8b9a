/*
 * Base for Robolectric tests that run the real application against a local HTTP server. A test
 * stubs replies by path with answer() and polls with waitFor, which drains the main looper so
 * results from network threads reach the views. It then checks sent or last() for what the app
 * requested. startServer redirects ApiUtils and writes the org and token prefs before any activity
 * is built; stop restores the URL and stops Koin.
 */
package com.talnenia.connect

import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import com.talnenia.connect.retrofit.ApiUtils
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList

/** The app as it starts (Application, Koin graph), its server answered on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    class Sent(val path: String, val query: String?, val body: String, val auth: String?)

    /**
     * Port 0 lets the system choose a free port, which is read back from server.address.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Maps a path without its leading slash to a status and body; it is concurrent because server
     * threads read it while the test thread replaces entries.
     */
    private val answers = ConcurrentHashMap<String, Pair<Int, String>>()
    val defaultUrl = ApiUtils.baseUrl
    /** Holds the server's answers while set. */
    var gate: CountDownLatch? = null
    val sent = CopyOnWriteArrayList<Sent>()
    val app get() = RuntimeEnvironment.getApplication() as ConnectApplication

    @Before fun startServer() {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path.removePrefix("/")
            // The request is recorded before the gate is awaited, so a test that holds the gate
            // can already see what was sent.
            sent.add(Sent(path, ex.requestURI.query, ex.requestBody.readBytes().decodeToString(), ex.requestHeaders.getFirst("Authorization")))
            gate?.await()
            // A path with no stub gets 404 and an empty JSON object, so a forgotten answer() shows
            // up as a failed request.
            val (status, json) = answers[path] ?: (404 to "{}")
            val bytes = json.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        // The trailing slash lets relative paths such as batch/students be appended directly.
        ApiUtils.baseUrl = "http://127.0.0.1:${server.address.port}/"
        // These values show up in requests: org1 as the organisation id and tk inside the Bearer
        // header.
        prefs("my_organization" to "org1", "token" to "tk")
    }

    @After fun stop() {
        server.stop(0)
        ApiUtils.baseUrl = defaultUrl
        // Leaves no Koin graph behind, so the next test's application can start its own.
        stopKoin()
    }

    fun prefs(vararg values: Pair<String, String>) {
        val editor = PreferenceManager.getDefaultSharedPreferences(app).edit()
        values.forEach { editor.putString(it.first, it.second) }
        // commit writes synchronously, so the values are in place before the next screen reads
        // them.
        editor.commit()
    }

    fun answer(path: String, json: String, status: Int = 200) {
        answers[path] = status to json
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls for up to five seconds and idles the main looper before each check; on timeout, check
     * throws IllegalStateException with the message "timed out".
     */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        idle()
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    fun shown(view: View, id: Int) = view.findViewById<View>(id).visibility == View.VISIBLE

    /** Lays the list out and gives the row at the position. */
    fun row(list: RecyclerView, position: Int): View {
        // Zero measure specs are unspecified, and the fixed 1000 by 2000 layout makes the list
        // bind holders for its visible rows; a position outside them makes the double-bang throw.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Throws NoSuchElementException when the path was never requested.
     */
    fun last(path: String): Sent = sent.last { it.path == path }
}
