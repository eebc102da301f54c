/*
 * Checks the background side of the bridge under Robolectric: the foreground sync service, the
 * book-ready notification, and the receivers for boot, user-present and connectivity broadcasts.
 * Each receiver test sends a system event and then counts the requests that reached the queue
 * path, which shows whether a sync ran. setUp prepares storage and reports a connected internet
 * network before every test, so a test that needs no network must turn it off itself. The
 * broadcast helper keeps running the main looper, because receivers run there and the fetch they
 * start reaches the server later.
 */
package co.belsavo.dapim.bridge

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    /**
     * Built with an empty queue array and no book bodies, so any sync started here downloads
     * nothing.
     */
    private val queue = QueueServer("[]", emptyMap())
    /**
     * The component that receivers are expected to start; it is compared with the next started
     * service.
     */
    private val service = ComponentName(app, BridgeSyncService::class.java)

    @Before
    fun setUp() {
        setUpStorage()
        setNetwork(internet = true)
    }

    /** Delivers a broadcast as the system does; returns the queue fetches that follow within 1.5 s. */
    private fun broadcast(action: String): Int {
        // Taking a snapshot first lets the loop tell a new request apart from earlier ones.
        val before = queue.server.requestCount
        app.sendBroadcast(Intent(action))
        val end = System.currentTimeMillis() + 1500
        // The loop stops at the first new request or after 1.5 s. A second fetch that lands later
        // is drained and counted by the next call instead.
        while (queue.server.requestCount == before && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // With a zero timeout, takeRequest returns null once nothing is recorded, which ends the
        // sequence. Every recorded request is drained, so each call counts from a clean slate.
        return generateSequence { queue.server.takeRequest(0, TimeUnit.SECONDS) }.count { it.path == "/api/bridge/queue" }
    }

    @Test
    fun syncServiceRunsInTheForegroundWhilePairedAndEnabled() {
        pairWith(queue.server.url("/").toString())
        val controller = Robolectric.buildService(BridgeSyncService::class.java).create()
        val running = controller.get()
        // START_STICKY lets the system restart the service after it is killed while pairing and
        // sync stay on.
        assertEquals(Service.START_STICKY, running.onStartCommand(Intent(), 0, 1))
        // 4821 is the foreground id; the book-ready notification uses 4822, so the two never
        // replace each other.
        assertEquals(4821, shadowOf(running).lastForegroundNotificationId)
        assertTrue(shadowOf(running).lastForegroundNotification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        assertEquals(setOf("dapim_bridge_sync_channel", "dapim_bridge_books_channel"), channels.toSet())
        // Waiting for the first queue fetch proves the running service actually syncs before it is
        // destroyed.
        waitFor { queue.server.requestCount > 0 }
        controller.destroy()

        // Turning off background sync alone makes the service refuse to run: it returns
        // START_NOT_STICKY and stops itself.
        BridgePreferences(app).backgroundSyncEnabled = false
        val disabled = Robolectric.buildService(BridgeSyncService::class.java).create().get()
        assertEquals(Service.START_NOT_STICKY, disabled.onStartCommand(Intent(), 0, 1))
        assertTrue(shadowOf(disabled).isStoppedBySelf)
        // Clearing the pairing with sync re-enabled checks the other condition on its own.
        BridgePreferences(app).clearPairing()
        BridgePreferences(app).backgroundSyncEnabled = true
        val unpaired = Robolectric.buildService(BridgeSyncService::class.java).create().get()
        assertEquals(Service.START_NOT_STICKY, unpaired.onStartCommand(Intent(), 0, 1))
        assertTrue(shadowOf(unpaired).isStoppedBySelf)
    }

    @Test
    fun bookReadyNotificationNamesTheBooksAndOpensTheFirst() {
        val book = File(BridgeSyncManager.getWritableBooksDirectory(app), "A.epub").apply { writeText("A") }
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The last argument is the number of books. With 1, the title names the book and there is
        // a single read action.
        BridgeSyncService.notifyBookReady(app, book, "A", 1)
        val one = manager.getNotification(4822)
        assertEquals("הספר מוכן לקריאה: A", one.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("קריאה", one.actions.single().title)
        // The action's PendingIntent carries an ACTION_VIEW intent whose "path" extra is the book
        // file.
        val open = shadowOf(one.actions.single().actionIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(book.path, open.getStringExtra("path"))
        // A count of 3 reuses id 4822, so it replaces the single-book notification. The title now
        // gives the count, the text names volume 1, and tapping the body opens that book.
        BridgeSyncService.notifyBookReady(app, book, "A", 3)
        val several = manager.getNotification(4822)
        assertEquals("הורדו 3 ספרים חדשים למכשיר", several.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("לחץ לפתיחת כרך 1: A", several.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(book.path, shadowOf(several.contentIntent).savedIntent.getStringExtra("path"))
    }

    @Test
    fun bootAndWakeReceiverStartsTheServiceAndSyncsOnlyWhenPaired() {
        // The URL is saved but not paired, so boot neither fetches nor starts the service.
        BridgePreferences(app).serverUrl = queue.server.url("/").toString()
        assertEquals(0, broadcast(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        pairWith(queue.server.url("/").toString())
        // Called directly with an intent that has no action, the receiver starts nothing even
        // while paired.
        BootAndWakeReceiver().onReceive(app, Intent())
        assertNull(shadowOf(app).nextStartedService)
        // Once paired, user-present both fetches the queue and starts the sync service.
        assertEquals(1, broadcast(Intent.ACTION_USER_PRESENT))
        assertEquals(service, shadowOf(app).nextStartedService.component)
        // With background sync off, boot still syncs once but no longer starts the service.
        BridgePreferences(app).backgroundSyncEnabled = false
        assertEquals(1, broadcast(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Suppress("DEPRECATION")
    @Test
    fun networkReceiverSyncsWhenPairedAndAnInternetNetworkIsUp() {
        BridgePreferences(app).serverUrl = queue.server.url("/").toString()
        assertEquals(0, broadcast(ConnectivityManager.CONNECTIVITY_ACTION))
        pairWith(queue.server.url("/").toString())
        // Being paired is not enough: with no internet network the connectivity broadcast fetches
        // nothing, and with one it fetches once.
        setNetwork(internet = false)
        assertEquals(0, broadcast(ConnectivityManager.CONNECTIVITY_ACTION))
        setNetwork(internet = true)
        assertEquals(1, broadcast(ConnectivityManager.CONNECTIVITY_ACTION))
    }
}
