/*
 * Checks migrateAndPurgePrivateBooks. Book files in the app's private Books folder move into the
 * shared books folder. Partial downloads are deleted, and books in a Dapim subfolder move up
 * before that subfolder is removed. A history entry that points at a moved file is rewritten to
 * the new path.
 */
package co.belsavo.dapim.bridge

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @Test
    fun movesPrivateBooksToTheBooksFolderAndPurgesTheRest() {
        setUpStorage()
        val books = BridgeSyncManager.getWritableBooksDirectory(app)
        val private = File(app.filesDir, "Books").apply { mkdirs() }
        val dapim = File(books, "Dapim").apply { mkdirs() }
        val book = File(private, "A - B.epub").apply { writeText("AAA") }
        // The extension check ignores case, so ".PDF" moves too.
        File(private, "C.PDF").writeText("C")
        // A ".part" file is deleted, not finished into "D.epub".
        File(private, "D.epub.part").writeText("partial")
        File(private, "notes.json").writeText("{}")
        // A directory named like a book stays where it is, and so does a non-book file.
        File(private, "folder.epub").mkdirs()
        // When the name already exists in the shared folder, the shared copy ("EE") wins and the
        // private copy is still removed.
        File(private, "dup.pdf").writeText("DD")
        File(books, "dup.pdf").writeText("EE")
        File(dapim, "E.mobi").writeText("E")
        val prefs = BridgePreferences(app)
        // History points at the private path before the move.
        prefs.addHistoryItem(HistoryItem(1, "A", "B", book.path, 1))

        BridgeSyncManager.migrateAndPurgePrivateBooks(app)

        assertEquals("AAA", File(books, "A - B.epub").readText())
        assertEquals("C", File(books, "C.PDF").readText())
        assertEquals("E", File(books, "E.mobi").readText())
        assertEquals("EE", File(books, "dup.pdf").readText())
        assertEquals(setOf("notes.json", "folder.epub"), private.list()!!.toSet())
        assertFalse(File(books, "D.epub").exists() || File(books, "D.epub.part").exists())
        assertFalse(dapim.exists())
        assertEquals(File(books, "A - B.epub").path, prefs.getRecentHistory().single().filePath)
        assertTrue(BridgeFileFilter().accept(File(books, "A - B.epub")))
    }
}
