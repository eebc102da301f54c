package co.belsavo.dapim.bridge

import android.app.AppOpsManager
import android.os.Looper
import android.os.Process
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication()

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
