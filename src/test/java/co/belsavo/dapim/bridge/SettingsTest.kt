/*
 * Tests the settings on MainActivity: unpairing, the auto-open and background-sync checkboxes, and
 * the all-files storage warning with its permission flow. start() keeps the controller, so
 * tearDown can destroy the activity even when a test fails. Services that are started and stopped
 * are read back from Robolectric's shadow of the application, and reading them consumes them.
 */
package co.belsavo.dapim.bridge

import android.Manifest
import android.content.ComponentName
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val queue = QueueServer("[]", emptyMap())
    private val service = ComponentName(app, BridgeSyncService::class.java)

    @Before
    fun setUp() = setUpStorage()

    private var controller: ActivityController<MainActivity>? = null

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }

    /** Destroying the activity ends its pair-status polling, which would outlive the test. */
    @After
    fun tearDown() {
        controller?.destroy()
    }

    /**
     * Drains started services until the shadow returns null.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.map { it.component }.toList()

    @Test
    fun unpairForgetsThePairingStopsTheServiceAndAsksForANewCode() {
        val prefs = pairWith(queue.server.url("/").toString())
        prefs.autoOpen = false
        prefs.addHistoryItem(HistoryItem(1, "A", "B", "/x/a.epub", 1))
        val activity = start().get()
        waitFor { activity.findViewById<TextView>(R.id.tvSyncStatus)!!.text == "אין ספרים ממתינים בתור" }
        // Unpairing clears the pairing and device id but keeps the server URL, auto-open and
        // history. It also stops the service and goes back to the code screen.
        activity.findViewById<View>(R.id.btnUnpair)!!.performClick()
        assertFalse(prefs.isPaired())
        assertNull(prefs.deviceId)
        // The kept URL loses its trailing slash.
        assertEquals(queue.server.url("/").toString().trimEnd('/'), prefs.serverUrl)
        assertFalse(prefs.autoOpen)
        assertEquals(1, prefs.getRecentHistory().size)
        assertEquals(service, shadowOf(app).nextStoppedService.component)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutUnpaired)!!.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutPaired)!!.visibility)
        // A fresh code is requested right after unpairing.
        waitFor { activity.findViewById<TextView>(R.id.tvPairCode)!!.text == "NEW123" }
    }

    @Test
    fun checkboxesSaveTheirSettingsAndBackgroundSyncStartsOrStopsTheService() {
        val prefs = BridgePreferences(app)
        prefs.serverUrl = queue.server.url("/").toString()
        val activity = start().get()
        val backgroundSync = activity.findViewById<View>(R.id.cbBackgroundSync)!!
        // One click turns auto-open off, so it starts checked.
        activity.findViewById<View>(R.id.cbAutoOpen)!!.performClick()
        assertFalse(prefs.autoOpen)
        // Toggling twice while unpaired ends enabled and starts no service.
        backgroundSync.performClick()
        backgroundSync.performClick()
        assertTrue(prefs.backgroundSyncEnabled)
        assertEquals(emptyList<ComponentName>(), startedServices())

        pairWith(queue.server.url("/").toString())
        // Once paired, unchecking stops the service and checking again starts it exactly once.
        backgroundSync.performClick()
        assertFalse(prefs.backgroundSyncEnabled)
        assertEquals(service, shadowOf(app).nextStoppedService.component)
        backgroundSync.performClick()
        assertTrue(prefs.backgroundSyncEnabled)
        assertEquals(listOf(service), startedServices())
    }

    @Test
    fun storageWarningShowsUntilAccessIsGrantedAndItsButtonOpensTheSettings() {
        setAllFilesAccess(false)
        // A closed port, so the pairing request fails quickly.
        BridgePreferences(app).serverUrl = "http://127.0.0.1:9"
        val controller = start()
        val activity = controller.get()
        val warning = activity.findViewById<View>(R.id.layoutStoragePermissionWarning)!!
        assertEquals(View.VISIBLE, warning.visibility)
        // On start the activity asks for the notification permission with request code 102.
        val notifications = shadowOf(activity).lastRequestedPermission
        assertEquals(102, notifications.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), notifications.requestedPermissions.toList())
        // Clears earlier starts, so the button's settings intent is the only one left.
        started(activity)
        activity.findViewById<View>(R.id.btnGrantStoragePermission)!!.performClick()
        // The button opens the app-specific all-files screen for this package.
        val settings = started(activity).single()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        assertEquals("package:co.belsavo.dapim.bridge", settings.dataString)

        // A private book shows the migration running once access is granted.
        val privateBook = File(app.filesDir, "Books/a.epub").apply { parentFile!!.mkdirs(); writeText("A") }
        setAllFilesAccess(true)
        // Request code 101 with a result of 0 (PERMISSION_GRANTED) hides the warning and starts
        // the migration that removes the private book.
        activity.onRequestPermissionsResult(101, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(0))
        assertEquals(View.GONE, warning.visibility)
        waitFor { !privateBook.exists() }
        setAllFilesAccess(false)
        // The warning is rechecked on every resume, in both directions.
        controller.pause().resume()
        assertEquals(View.VISIBLE, warning.visibility)
        setAllFilesAccess(true)
        controller.pause().resume()
        assertEquals(View.GONE, warning.visibility)
    }
}
