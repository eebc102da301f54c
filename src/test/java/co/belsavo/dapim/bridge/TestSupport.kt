package co.belsavo.dapim.bridge

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.Process
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities

val app get() = RuntimeEnvironment.getApplication()

/**
 * Gives the app its external storage. Each test gets new folders, so FileProvider's cache of
 * roots, kept across tests in one JVM, is cleared too.
 */
fun setUpStorage() {
    ShadowEnvironment.addExternalDir("sdcard")
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** Grants or refuses all-files access (Android 11+), as the settings screen would. */
fun setAllFilesAccess(granted: Boolean) {
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName,
        if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
    )
}

/** Runs the main looper until the condition holds, while the app's IO work goes on. */
fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met in $seconds s")
}

/** Runs the books server's stand-in (stubs/BooksServer.java) on a free port, serving booksDir. */
class StandIn(booksDir: File) : AutoCloseable {
    private val port = ServerSocket(0).use { it.localPort }
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/BooksServer.java", "$port", booksDir.path
    ).redirectErrorStream(true).start()
    val url = "http://127.0.0.1:$port"

    init {
        val first = process.inputStream.bufferedReader().readLine()
        check(first?.startsWith("Books server stand-in") == true) { "the stand-in did not start: $first" }
    }

    /** Claims a code at the /pair page, as the user does in a browser; returns the HTTP status. */
    fun claim(code: String): Int {
        val connection = URL("$url/pair").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write("code=$code".toByteArray()) }
        return connection.responseCode
    }

    override fun close() = process.destroy()
}

/** A books server on MockWebServer: serves a pair code, the queue's items and the books' bodies, records the acks. */
class QueueServer(private val items: String, private val books: Map<Int, String>) : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }
    val acks = CopyOnWriteArrayList<String>()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path!!
        val id = path.substringAfterLast('/')
        return when {
            path == "/api/bridge/pair_code" -> MockResponse().setBody("""{"pair_code": "NEW123"}""")
            request.getHeader("Authorization") != "Bearer TOK" -> MockResponse().setResponseCode(401)
            path == "/api/bridge/queue" -> MockResponse().setBody(items)
            path.startsWith("/api/bridge/download/") ->
                books[id.toInt()]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
            path.startsWith("/api/bridge/ack/") -> MockResponse().also { acks += "$id " + JSONObject(request.body.readUtf8()).getString("status") }
            else -> MockResponse().setResponseCode(404)
        }
    }
}

/** Saves a pairing with token TOK against the given server. */
fun pairWith(url: String) = BridgePreferences(app).apply {
    serverUrl = url
    deviceToken = "TOK"
    deviceId = "dev-1"
}

/** Makes the package manager report an installed app. */
fun installApp(packageName: String) {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName })
}

/** The intents that the activity started since the last call. */
fun started(activity: Activity): List<Intent> = generateSequence { shadowOf(activity).nextStartedActivity }.toList()

/** Makes the active network internet-capable or not. */
fun setNetwork(internet: Boolean) {
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
}
