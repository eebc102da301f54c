package co.belsavo.dapim.bridge

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() {
        ShadowEnvironment.addExternalDir("sdcard")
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
        assertEquals("http://127.0.0.1:9", text(R.id.etServerUrl))
        assertTrue(text(R.id.tvPairInstructions).contains(" 127.0.0.1:9/pair "))
        assertEquals("סנכרן עכשיו", text(R.id.btnSyncNow))
        assertEquals("נתק צימוד", text(R.id.btnUnpair))
        assertEquals("קוד חדש", text(R.id.btnRefreshCode))
        assertEquals("סנכרון ברקע", text(R.id.cbBackgroundSync))
        assertTrue(text(R.id.btnGrantStoragePermission).isNotBlank())
        waitFor { text(R.id.tvPairCode) == "----" }
        assertEquals("שגיאת התחברות לשרת. בדוק את הכתובת ונסה שוב.", text(R.id.tvPairStatus))
    }
}
