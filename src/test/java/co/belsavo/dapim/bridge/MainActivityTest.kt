/*
 * Drives MainActivity under Robolectric from the unpaired screen to the paired one. The first test
 * checks the layout and wording when the server cannot be reached. The second runs against a local
 * server whose claim call marks the shown code as claimed. The activity's polling then notices the
 * claim, and the activity switches layouts and syncs. setUp reports all-files access as denied, so
 * the storage warning is expected on screen.
 */
package co.belsavo.dapim.bridge

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() {
        setUpStorage()
        setAllFilesAccess(false)
    }

    @Test
    fun startsOnTheUnpairedScreenWithItsWords() {
        // A closed port: the code request fails and the connection-error text shows.
        BridgePreferences(app).serverUrl = "http://127.0.0.1:9/"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = { id: Int -> activity.findViewById<View>(id)!! }
        val text = { id: Int -> (view(id) as TextView).text.toString() }
        assertEquals(View.VISIBLE, view(R.id.layoutUnpaired).visibility)
        assertEquals(View.GONE, view(R.id.layoutPaired).visibility)
        assertEquals(View.VISIBLE, view(R.id.layoutStoragePermissionWarning).visibility)
        // The field shows the saved URL without its trailing slash.
        assertEquals("http://127.0.0.1:9", text(R.id.etServerUrl))
        // The instructions give host and port followed by /pair, without the scheme.
        assertTrue(text(R.id.tvPairInstructions).contains(" 127.0.0.1:9/pair "))
        assertEquals("סנכרן עכשיו", text(R.id.btnSyncNow))
        assertEquals("נתק צימוד", text(R.id.btnUnpair))
        assertEquals("קוד חדש", text(R.id.btnRefreshCode))
        assertEquals("סנכרון ברקע", text(R.id.cbBackgroundSync))
        assertTrue(text(R.id.btnGrantStoragePermission).isNotBlank())
        // After the failed code request, "----" takes the place of the code.
        waitFor { text(R.id.tvPairCode) == "----" }
        assertEquals("שגיאת התחברות לשרת. בדוק את הכתובת ונסה שוב.", text(R.id.tvPairStatus))
    }

    @Test
    fun pairsOnceTheCodeIsClaimedAndSyncs() {
        StandIn(tmp.newFolder("books")).use { server ->
            BridgePreferences(app).serverUrl = server.url
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller.get()
            val text = { id: Int -> activity.findViewById<TextView>(id)!!.text.toString() }
            // A received pairing code has six characters.
            waitFor { text(R.id.tvPairCode).length == 6 }
            assertTrue(text(R.id.tvPairStatus).contains("127.0.0.1:"))
            // Leaving for the browser and coming back keeps the code that is entered there.
            val code = text(R.id.tvPairCode)
            controller.pause().stop().restart().start().resume()
            assertEquals(code, text(R.id.tvPairCode))
            // The local server answers 200 when the code it is given was issued.
            assertEquals(200, server.claim(code))
            // The longer wait allows for the poll interval between the claim and the activity
            // noticing it.
            waitFor(15) { activity.findViewById<View>(R.id.layoutPaired)!!.visibility == View.VISIBLE }
            val prefs = BridgePreferences(app)
            assertTrue(prefs.isPaired())
            // The device id comes from the claim response, which starts ids with "dev-".
            assertTrue(prefs.deviceId!!.startsWith("dev-"))
            assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutUnpaired)!!.visibility)
            assertTrue(text(R.id.tvPairedDeviceName).contains(prefs.deviceName))
            assertEquals("שרת: ${server.url}", text(R.id.tvPairedServer))
            assertTrue(text(R.id.tvCompatibilityProfile).contains("מנוע קריאה"))
            // The empty queue's sync ends with its status line.
            waitFor { text(R.id.tvSyncStatus) == "אין ספרים ממתינים בתור" }
        }
    }
}
