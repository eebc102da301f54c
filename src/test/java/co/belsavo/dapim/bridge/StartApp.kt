package co.belsavo.dapim.bridge

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app under Robolectric, its host here (not part of the test run): points the saved
 * server URL at -Dbridge.server, builds MainActivity through its lifecycle, runs the main looper
 * and prints the screen's texts each time they change, for -Dbridge.seconds seconds.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val server = System.getProperty("bridge.server") ?: error("give -Dbridge.server=http://127.0.0.1:PORT")
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("bridge.seconds") ?: "300").toLong()
        ShadowEnvironment.addExternalDir("sdcard")
        BridgePreferences(app).serverUrl = server
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var last = ""
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val screen = texts(activity.window.decorView).joinToString("\n") +
                (ShadowToast.getTextOfLatestToast()?.let { "\n(toast) $it" } ?: "")
            if (screen != last) println("\n---- screen ----\n$screen")
            last = screen
            Thread.sleep(200)
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is CheckBox -> listOf((if (view.isChecked) "[x] " else "[ ] ") + view.text)
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
