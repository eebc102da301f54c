/*
 * Tests how NeoReaderDispatcher picks a reader app and builds the intent that opens a book. setUp
 * writes one book into the shared books folder and one into the app's external files, because the
 * URI scheme depends on where the file lives as well as on the reader. Packages are added one at a
 * time with installApp, so each step sees the readers installed so far. The last test wraps the
 * context to make explicit launches fail.
 */
package co.belsavo.dapim.bridge

import android.content.ActivityNotFoundException
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NeoReaderDispatcherTest {
    private lateinit var shared: File
    private lateinit var private: File

    @Before
    fun setUp() {
        setUpStorage()
        shared = File(BridgeSyncManager.getWritableBooksDirectory(app), "a.epub").apply { writeText("A") }
        private = File(app.getExternalFilesDir("Books"), "b.pdf").apply { writeText("B") }
    }

    @Test
    fun detectsTheFirstInstalledReaderOfTheKnownList() {
        // With no known reader installed, detection gives null and the profile names the system
        // book viewer.
        assertNull(NeoReaderDispatcher.detectInstalledReader(app))
        assertTrue(NeoReaderDispatcher.getCompatibilityProfile(app).contains("מנוע קריאה: מציג ספרים מערכתי"))
        // koreader is installed first, yet com.onyx.reader is detected. The dispatcher's own list
        // decides the order, not the install order.
        installApp("org.koreader.launcher")
        installApp("com.onyx.reader")
        assertEquals("com.onyx.reader", NeoReaderDispatcher.detectInstalledReader(app)!!.packageName)
        assertTrue(NeoReaderDispatcher.getCompatibilityProfile(app).contains("מנוע קריאה: NeoReader 2.0 (Legacy)"))
    }

    @Test
    fun usesAFileUriOnlyForSharedFilesAndReadersThatPreferIt() {
        // With no reader, the intent has a file URI, no package, and the path in the "filePath"
        // extra.
        val none = NeoReaderDispatcher.createOpenIntent(app, shared)
        assertEquals(Uri.fromFile(shared), none.data)
        assertNull(none.`package`)
        assertEquals(shared.path, none.getStringExtra("filePath"))
        // koreader gets a content URI from the app's FileProvider authority, an explicit package,
        // the MIME type and a read grant.
        installApp("org.koreader.launcher")
        val koreader = NeoReaderDispatcher.createOpenIntent(app, shared)
        assertEquals("content", koreader.data!!.scheme)
        assertEquals("co.belsavo.dapim.bridge.fileprovider", koreader.data!!.authority)
        assertEquals("org.koreader.launcher", koreader.`package`)
        assertEquals("application/epub+zip", koreader.type)
        assertTrue(koreader.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Once com.onyx.kreader is also installed, it is chosen, and the shared file goes as a
        // file URI.
        installApp("com.onyx.kreader")
        assertEquals(Uri.fromFile(shared), NeoReaderDispatcher.createOpenIntent(app, shared).data)
        // A private file always gets a content URI, even for that reader, and its path goes in the
        // "path" extra.
        val privateIntent = NeoReaderDispatcher.createOpenIntent(app, private)
        assertEquals("content", privateIntent.data!!.scheme)
        assertEquals(private.path, privateIntent.getStringExtra("path"))
    }

    @Test
    fun mimeTypeFollowsTheExtensionInAnyCase() {
        // azw and azw3 share one type. ".doc" and a name with no extension fall back to
        // octet-stream.
        val types = listOf("a.PDF", "b.Epub", "c.mobi", "d.azw", "e.AZW3", "f.cbz", "g.cbr", "h.fb2", "i.txt", "j.doc", "k")
            .map { NeoReaderDispatcher.getMimeType(File(it)) }
        assertEquals(
            listOf(
                "application/pdf", "application/epub+zip", "application/x-mobipocket-ebook",
                "application/vnd.amazon.ebook", "application/vnd.amazon.ebook", "application/x-cbz", "application/x-cbr",
                "application/x-fictionbook+xml", "text/plain", "application/octet-stream", "application/octet-stream"
            ),
            types
        )
    }

    @Test
    fun fallsBackToTheChooserWhenTheReaderCannotBeLaunched() {
        installApp("com.onyx.kreader")
        // Only intents with an explicit package throw, so the plain chooser launch goes through to
        // the app.
        val context = object : ContextWrapper(app) {
            override fun startActivity(intent: Intent) {
                if (intent.`package` != null) throw ActivityNotFoundException("no such activity")
                super.startActivity(intent)
            }
        }
        // openBook reports success once the chooser opens.
        assertTrue(NeoReaderDispatcher.openBook(context, shared))
        // The wrapper passes the call on to app, so the chooser is recorded on app's shadow.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val target = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser's target keeps the content URI and type but drops the package.
        assertEquals("content", target.data!!.scheme)
        assertNull(target.`package`)
        assertEquals("application/epub+zip", target.type)
    }
}
