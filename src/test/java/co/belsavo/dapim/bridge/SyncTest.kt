/*
 * Tests a whole sync. The queue is fetched, and each book is downloaded into the shared Books
 * folder, acked, recorded in history, and the first is opened in the reader. The first test syncs
 * on resume while paired and again through the sync-now button with auto-open off. The second
 * calls syncNow directly on an unpaired device and expects no requests at all.
 */
package co.belsavo.dapim.bridge

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @Before
    fun setUp() {
        setUpStorage()
    }

    @Test
    fun syncSavesEachBookAcksItAndOpensTheFirstInTheReader() {
        // Book 11 has format ".PDF" and book 12 an empty format. Book 13 has no body in the map,
        // so its download fails.
        val queue = QueueServer(
            """[{"id": 1, "book_id": 11, "title": "Alpha: One", "author": "Ann", "format": ".PDF"},
                {"id": 2, "book_id": 12, "title": "Beta", "author": "לא ידוע", "format": ""},
                {"id": 3, "book_id": 13, "title": "Gamma", "author": "Gil", "format": "epub"}]""",
            mapOf(11 to "PDF-1", 12 to "EPUB-2")
        )
        pairWith(queue.server.url("/").toString())
        installApp("org.koreader.launcher")
        // With both readers installed, com.onyx.kreader is the one used to open the book.
        installApp("com.onyx.kreader")
        // Resuming while paired syncs.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val status = activity.findViewById<TextView>(R.id.tvSyncStatus)!!
        waitFor { ShadowToast.getTextOfLatestToast() == "הוזרמו 2 ספרים חדשים!" }
        assertEquals("הורדו 2 ספרים בהצלחה למדף הספרים. פותח את כרך 1: Alpha: One", status.text.toString())
        val books = BridgeSyncManager.getWritableBooksDirectory(app)
        assertEquals(File(android.os.Environment.getExternalStorageDirectory(), "Books"), books)
        // The file name is "title - author", with ":" turned into "_" and ".PDF" into "pdf".
        assertEquals("PDF-1", File(books, "Alpha_ One - Ann.pdf").readText())
        // An unknown author is left out of the name, and an empty format gives "epub".
        assertEquals("EPUB-2", File(books, "Beta.epub").readText())
        assertEquals(listOf("11 completed", "12 completed", "13 failed"), queue.acks)
        // History is newest first, so book 12 comes before book 11.
        assertEquals(listOf(12, 11), BridgePreferences(app).getRecentHistory().map { it.bookId })
        val opened = started(activity).single { it.action == Intent.ACTION_VIEW }
        // A shared file with this reader is opened through a file URI.
        assertEquals(Uri.fromFile(File(books, "Alpha_ One - Ann.pdf")), opened.data)
        assertEquals("application/pdf", opened.type)
        assertEquals("com.onyx.kreader", opened.`package`)
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.containerRecentBooks)!!.childCount)

        // With auto-open off, the sync-now button syncs again and opens nothing.
        activity.findViewById<View>(R.id.cbAutoOpen)!!.performClick()
        activity.findViewById<View>(R.id.btnSyncNow)!!.performClick()
        waitFor { status.text == "סנכרון הושלם (2 ספרים)" }
        // The queue still lists all three books, so the second sync acks three more, for six in
        // total.
        assertEquals(6, queue.acks.size)
        assertTrue(started(activity).none { it.action == Intent.ACTION_VIEW })
    }

    @Test
    fun anUnpairedDeviceSyncsNothing() {
        val queue = QueueServer("""[{"book_id": 11, "title": "A"}]""", mapOf(11 to "X"))
        BridgePreferences(app).serverUrl = queue.server.url("/").toString()
        // syncNow returns 0 books and sends no request.
        assertEquals(0, runBlocking { BridgeSyncManager.syncNow(app) })
        assertEquals(0, queue.server.requestCount)
        assertFalse(File(BridgeSyncManager.getWritableBooksDirectory(app), "A.epub").exists())
    }
}
