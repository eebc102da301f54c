package co.belsavo.dapim.bridge

import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.StrictMode
import android.util.Log

import androidx.core.content.FileProvider

import java.io.File

object NeoReaderDispatcher {

    private const val TAG = "NeoReaderDispatcher"
    /**
     * FileProvider.getUriForFile throws when no provider with this authority covers the file's
     * directory, so both callers fall back to Uri.fromFile in that case.
     */
    private const val FILE_PROVIDER_AUTHORITY = "co.belsavo.dapim.bridge.fileprovider"

    // משתנים קבועים של חבילות ידועות לקוראי אינק
    private val KNOWN_READERS = listOf(
        ReaderInfo("com.onyx.kreader", "NeoReader 3.0", true, true),
        ReaderInfo("com.onyx.reader", "NeoReader 2.0 (Legacy)", true, true),
        ReaderInfo("com.onyx.android.sdk.reader", "NeoReader 1.0 (Classic)", true, true),
        ReaderInfo("com.onyx", "Onyx System Reader", true, true), // Fallback for generic Onyx package matches
        ReaderInfo("org.koreader.launcher", "KOReader", false, false),
        ReaderInfo("com.flyersoft.moonreaderp", "Moon+ Reader Pro", false, false),
        ReaderInfo("com.flyersoft.moonreader", "Moon+ Reader", false, false),
        ReaderInfo("com.foobnix.pdf.reader", "Librera Reader", false, false),
        ReaderInfo("com.neverland.alreader", "AlReader", false, true)
    )

    private fun disableStrictModeVmPolicy() {
        try {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        } catch (e: Exception) {
            Log.w(TAG, "Could not relax VmPolicy: ${e.message}")
        }
    }

    fun createOpenIntent(context: Context, file: File): Intent {
        disableStrictModeVmPolicy()
        
        val detectedInfo = detectInstalledReader(context)
        val isApiLegacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
        // Paths outside app-specific storage count as shared: /storage/emulated/0/Books/a.epub is
        // true, while /storage/emulated/0/Android/data/x/files/a.epub is false.
        val isSharedFolder = !file.absolutePath.contains("/Android/data/") && !file.absolutePath.contains("/data/user/")
        // Example on API 30 with a shared path: NeoReader 3.0 detected (preferFileUri true) gives
        // a file URI, KOReader detected (false) gives a content URI, and no reader detected gives
        // a file URI. Below API 24 the URI is always a file URI.
        val useLegacyFileUri = isApiLegacy || (isSharedFolder && (detectedInfo == null || detectedInfo.preferFileUri))
        
        // This is computed even when the file URI wins. If FileProvider cannot map the file, the
        // "content" URI is really a file URI.
        val contentUri = try {
            FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
        } catch (e: Exception) {
            Uri.fromFile(file)
        }
        
        val fileUri = Uri.fromFile(file)
        val uriToUse = if (useLegacyFileUri) fileUri else contentUri
        val mimeType = getMimeType(file)

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uriToUse, mimeType)
            
            // Both extras carry the absolute path whichever URI form was chosen.
            putExtra("path", file.absolutePath)
            putExtra("filePath", file.absolutePath)
            // The grant flags only matter for a content URI. NEW_TASK lets a non-Activity context
            // start the activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // ניסיון אוטומטי לשיגור לעבר האפליקציה שזוהתה בהצלחה במכשיר
        if (detectedInfo != null) {
            // With a package set, a reader that has no matching activity makes startActivity
            // throw, and openBook catches that to show the chooser.
            intent.setPackage(detectedInfo.packageName)
        }

        return intent
    }

    fun detectInstalledReader(context: Context): ReaderInfo? {
        val pm = context.packageManager
        // List order is priority: getPackageInfo throws for a package that is not installed, so
        // the first installed entry wins and the Onyx entries beat the third-party readers.
        for (reader in KNOWN_READERS) {
            try {
                pm.getPackageInfo(reader.packageName, 0)
                Log.i(TAG, "Auto-detected reader engine: ${reader.displayName} (${reader.packageName})")
                return reader
            } catch (e: Exception) {
                // continue
            }
        }
        return null
    }

    fun getCompatibilityProfile(context: Context): String {
        val androidVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        // trim only drops edge whitespace, for example when the model string is empty.
        val eReaderModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        val installed = detectInstalledReader(context)
        // With no detected reader, a Hebrew label for the system viewer is shown instead.
        val readerDisplay = installed?.displayName ?: "מציג ספרים מערכתי"
        
        return "חומרה: $eReaderModel • $androidVersion\nמנוע קריאה: $readerDisplay (זוהה אוטומטית)"
    }

    fun getMimeType(file: File): String {
        // Lowercasing maps "Book.EPUB" to application/epub+zip. A file with no extension or an
        // unknown one, such as "book", gets application/octet-stream.
        return when (file.extension.lowercase()) {
            "pdf" -> "application/pdf"
            "epub" -> "application/epub+zip"
            "mobi" -> "application/x-mobipocket-ebook"
            "azw", "azw3" -> "application/vnd.amazon.ebook"
            "cbz" -> "application/x-cbz"
            "cbr" -> "application/x-cbr"
            "fb2" -> "application/x-fictionbook+xml"
            "txt" -> "text/plain"
            else -> "application/octet-stream"
        }
    }

    /**
     * Returns true once either launch returns without throwing. It returns false only if building
     * the intent or starting the chooser throws, because scanFile catches its own errors.
     */
    fun openBook(context: Context, file: File): Boolean {
        return try {
            // עדכון מאגר המדיה
            scanFile(context, file)
            
            // 1. ניסיון הפעלה ישירה בקורא שזוהה
            val intent = createOpenIntent(context, file)
            try {
                context.startActivity(intent)
                Log.i(TAG, "Successfully launched reader with URI: ${intent.data}")
                return true
            } catch (intentEx: Exception) {
                Log.w(TAG, "Explicit launch failed, trying fallback to chooser", intentEx)
            }

            // 2. Fallback גורף כדי לאפשר בחירת קורא ידנית
            val contentUri = try {
                FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
            } catch (e: Exception) {
                Uri.fromFile(file)
            }

            // The fallback ignores the legacy file-URI choice and sets no package, so any app
            // handling the MIME type can appear.
            val fallbackIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, getMimeType(file))
                putExtra("path", file.absolutePath)
                putExtra("filePath", file.absolutePath)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            val chooser = Intent.createChooser(fallbackIntent, "פתח ספר ב-NeoReader")
            // The flag goes on the chooser because the chooser is the intent actually started;
            // flags on the inner intent do not cover its launch.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open book in reader", e)
            false
        }
    }

    /**
     * The callback runs asynchronously after the scan finishes, possibly after this method
     * returns, with a null Uri if nothing was indexed. Two scan broadcasts follow it.
     */
    fun scanFile(context: Context, file: File, callback: ((String, Uri?) -> Unit)? = null) {
        try {
            // 1. Asynchronous Media Scanner Connection
            MediaScannerConnection.scanFile(
                context,
                arrayOf(file.absolutePath),
                arrayOf(getMimeType(file))
            ) { path, uri ->
                Log.i(TAG, "MediaScannerConnection scanned: $path -> $uri")
                callback?.invoke(path, uri)
            }

            // 2. Scan action via deprecated broadcast
            val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                data = Uri.fromFile(file)
            }
            context.sendBroadcast(scanIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Error in multi-generational scanFile", e)
            // An error in the first block also skips the second broadcast.
            return
        }

        // 3. Second scan broadcast carrying the path as an extra
        try {
            // This is the same broadcast as above plus a "path" extra, and any failure is silently
            // ignored.
            val fallbackIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                data = Uri.fromFile(file)
                putExtra("path", file.absolutePath)
            }
            context.sendBroadcast(fallbackIntent)
        } catch (e: Exception) {
            // Ignore
        }
    }
}
