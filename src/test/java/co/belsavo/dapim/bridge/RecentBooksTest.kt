/*
 * Tests the recent-books list on MainActivity. setUp pairs against a server with an empty queue.
 * start() waits for that sync's empty-queue status, so the list has been drawn before the tests
 * look at it. The first test checks order, one row per book and the limit of twenty. The second
 * checks how the open button handles a file that is present, moved or missing.
 */
package co.belsavo.dapim.bridge

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecentBooksTest {
    private lateinit var prefs: BridgePreferences

    @Before
    fun setUp() {
        setUpStorage()
        // Only the server's URL is kept; the server itself is never referenced again.
        prefs = pairWith(QueueServer("[]", emptyMap()).server.url("/").toString())
    }

    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.findViewById<TextView>(R.id.tvSyncStatus)!!.text == "אין ספרים ממתינים בתור" }
        return activity
    }

    private fun rows(activity: MainActivity) = activity.findViewById<LinearLayout>(R.id.containerRecentBooks)!!.let { c ->
        (0 until c.childCount).map { c.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun listsTheHistoryNewestFirstOncePerBookAtMostTwenty() {
        val activity = start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvNoRecentBooks)!!.visibility)
        assertEquals(0, rows(activity).size)
        // 22 distinct books go in, with time 1,000 × id.
        for (id in 1..22) prefs.addHistoryItem(HistoryItem(id, "Book $id", "Author $id", "/x/$id.epub", 1_000L * id))
        // Re-adding book 5 collapses it into one entry and moves it to the front. The 22 unique
        // books then show as 20 rows: 5, 22, 21, and so on.
        prefs.addHistoryItem(HistoryItem(5, "Book 5", "לא ידוע", "/x/5.epub", 99_000L))
        // Adding history does not redraw the list; the sync-now button does.
        activity.findViewById<View>(R.id.btnSyncNow)!!.performClick()
        waitFor { rows(activity).size == 20 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvNoRecentBooks)!!.visibility)
        val titles = rows(activity).map { it.text(R.id.tvBookTitle) }
        assertEquals(listOf("Book 5", "Book 22", "Book 21"), titles.take(3))
        assertEquals(20, titles.toSet().size)
        // An author of "לא ידוע" is shown blank.
        assertEquals("", rows(activity)[0].text(R.id.tvBookAuthor))
        assertEquals("Author 22", rows(activity)[1].text(R.id.tvBookAuthor))
        assertTrue(rows(activity)[0].text(R.id.tvSyncedTime).startsWith("הוזרם בתאריך: "))
    }

    @Test
    fun openButtonOpensTheFileOrItsNameInTheBooksFolderOrSaysItIsGone() {
        val books = BridgeSyncManager.getWritableBooksDirectory(app)
        val here = File(app.cacheDir, "a.epub").apply { writeText("A") }
        val moved = File(books, "b.epub").apply { writeText("B") }
        // The books are added as C, B, A, and the rows read A, B, C. The order follows insertion,
        // newest first, not the time field.
        prefs.addHistoryItem(HistoryItem(3, "C", "c", "/gone/c.epub", 3))
        prefs.addHistoryItem(HistoryItem(2, "B", "b", "/old/b.epub", 2))
        prefs.addHistoryItem(HistoryItem(1, "A", "a", here.path, 1))
        val activity = start()
        // The result is discarded here; each open() below reads only what its own click started.
        started(activity)
        val open = { row: Int ->
            rows(activity)[row].findViewById<View>(R.id.btnOpenBook)!!.performClick()
            started(activity).filter { it.action == Intent.ACTION_VIEW }.map { it.getStringExtra("path") }
        }
        assertEquals(listOf(here.path), open(0))
        // The path "/old/b.epub" is gone, so the file of the same name in the books folder is
        // opened.
        assertEquals(listOf(moved.path), open(1))
        // The history entry is rewritten to that found path.
        assertEquals(moved.path, prefs.getRecentHistory()[1].filePath)
        assertEquals(emptyList<String>(), open(2))
        assertEquals("הקובץ אינו קיים במכשיר", ShadowToast.getTextOfLatestToast())
    }
}
