/*
 * Finds a writable books folder, moves book files out of app-private folders into it, then pulls
 * the paired device's server queue into that folder. syncNow is the entry point: it first runs
 * migrateAndPurgePrivateBooks, then downloads each queued book, records it in BridgePreferences
 * history, has NeoReaderDispatcher scan it, and acknowledges it to the server. Both steps call
 * getWritableBooksDirectory, so they resolve to the same folder as long as storage access does not
 * change in between. Progress text goes to the optional callback on the main dispatcher, while
 * file and network work stays on IO.
 */
package co.belsavo.dapim.bridge

import android.app.Activity
import android.content.Context
import android.util.Log
import java.io.File
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BridgeSyncManager {
    private const val TAG = "BridgeSyncManager"

    /**
     * Book files and partial downloads: the files that migrateAndPurgePrivateBooks picks.
     */
    @JvmStatic
    fun isBookOrPartialFile(f: File): Boolean =
        f.isFile && (f.extension.lowercase() in listOf("epub", "pdf", "mobi", "azw3", "fb2", "cbz", "cbr", "txt") || f.name.endsWith(".part"))

    /**
     * Candidates are tried in order and the first one that passes the probe wins. listOfNotNull
     * drops the app folder when getExternalFilesDir returns null.
     */
    fun getWritableBooksDirectory(context: Context): File {
        val candidates = listOfNotNull(
            File(android.os.Environment.getExternalStorageDirectory(), "Books"),
            android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS),
            File(android.os.Environment.getExternalStorageDirectory(), "Download"),
            context.getExternalFilesDir("Books")
        )

        for (dir in candidates) {
            try {
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                // canWrite alone can report true when the folder is not really writable, so a
                // uniquely named probe file is created and removed. A SecurityException or
                // IOException from a candidate is caught below, and the loop moves on to the next
                // candidate.
                if (dir.exists() && dir.canWrite()) {
                    // Verify write capability by creating a test file
                    val testFile = File(dir, ".dapim_test_probe_${System.currentTimeMillis()}")
                    if (testFile.createNewFile()) {
                        testFile.delete()
                        Log.i(TAG, "Selected writable storage directory: ${dir.absolutePath}")
                        return dir
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Directory ${dir.absolutePath} is not writable: ${e.message}")
            }
        }

        // Final fallback if all external writes fail - private app files
        val fallback = context.getExternalFilesDir("Books") ?: File(context.filesDir, "Books")
        // This fallback is returned without the probe check, so callers get a folder even if every
        // candidate failed.
        fallback.mkdirs()
        return fallback
    }

    /**
     * Every exception is caught and logged at the end, so a failure stops the remaining migration
     * without failing the caller.
     */
    fun migrateAndPurgePrivateBooks(context: Context) {
        try {
            val targetDir = getWritableBooksDirectory(context)
            val prefs = BridgePreferences(context)
            
            // Identify all potential private directories to scan
            val privateDirs = listOf(
                File(android.os.Environment.getExternalStorageDirectory(), "Books/Dapim"),
                File(context.getExternalFilesDir("Books"), "Dapim"),
                context.getExternalFilesDir("Books"),
                File(context.filesDir, "Books"),
                context.filesDir
            ).filterNotNull()

            for (privateDir in privateDirs) {
                // The private list can contain the chosen target itself (for example, the app's
                // external Books folder when it is the fallback). Skipping it prevents files from
                // being moved onto themselves.
                if (!privateDir.exists() || privateDir.absolutePath == targetDir.absolutePath) {
                    continue
                }

                // Book files and partial downloads
                val filesToMigrate = privateDir.listFiles(BridgeFileFilter()) ?: emptyArray()
                for (file in filesToMigrate) {
                    // Remove leftover partial downloads
                    if (file.name.endsWith(".part")) {
                        file.delete()
                        continue
                    }

                    val destFile = File(targetDir, file.name)
                    var moveSuccess = false

                    // If target already exists and is identical size, delete source (duplicate cleanup)
                    if (destFile.exists() && destFile.length() == file.length()) {
                        file.delete()
                        Log.i(TAG, "Purged duplicate private book: ${file.name}")
                        moveSuccess = true
                    } else {
                        // Try atomic move first (instantaneous rename for android)
                        if (file.renameTo(destFile)) {
                            moveSuccess = true
                            Log.i(TAG, "Atomically moved ${file.name} to public storage")
                        } else {
                            // Fallback copy & verify & delete
                            try {
                                // copyTo does not overwrite by default, so an existing target of a
                                // different size makes it throw. The error is logged and the
                                // source is kept.
                                file.copyTo(destFile)
                                if (destFile.exists() && destFile.length() == file.length()) {
                                    file.delete()
                                    moveSuccess = true
                                    Log.i(TAG, "Copied and purged source ${file.name}")
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "Failed copying ${file.name}: ${e.message}")
                            }
                        }
                    }

                    // Only files that ended up in the target are scanned and have their history
                    // path rewritten from the old absolute path to the new one.
                    if (moveSuccess && destFile.exists()) {
                        // Register in MediaScanner so other readers see it immediately
                        NeoReaderDispatcher.scanFile(context, destFile)
                        // Point history entries at the new path
                        prefs.updateHistoryPath(file.absolutePath, destFile.absolutePath)
                    }
                }

                // Clean up empty Dapim folder if completely cleared
                try {
                    // Only a folder named Dapim is removed, and only when listing succeeds and
                    // returns nothing. A null listing compares as not equal to 0.
                    if (privateDir.listFiles()?.size == 0 && privateDir.name == "Dapim") {
                        privateDir.delete()
                    }
                } catch (e: Exception) {}
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in migrateAndPurgePrivateBooks", e)
        }
    }

    /**
     * Returns the number of books downloaded successfully, and 0 when not paired, when there is no
     * token, or when the queue is empty. Failed downloads are acknowledged to the server but not
     * counted.
     */
    suspend fun syncNow(context: Context, onProgress: ((String) -> Unit)? = null): Int = withContext(Dispatchers.IO) {
        // Migration runs before the pairing check, so private files are moved even on an unpaired
        // device.
        migrateAndPurgePrivateBooks(context)
        val prefs = BridgePreferences(context)
        if (!prefs.isPaired()) {
            Log.w(TAG, "Cannot sync: device is not paired")
            return@withContext 0
        }

        val serverUrl = prefs.serverUrl
        val deviceToken = prefs.deviceToken ?: return@withContext 0

        withContext(Dispatchers.Main) {
            onProgress?.invoke("בודק ספרים ממתינים...")
        }

        val queueItems = BridgeApiClient.fetchQueue(serverUrl, deviceToken)
        if (queueItems.isEmpty()) {
            withContext(Dispatchers.Main) {
                onProgress?.invoke("אין ספרים ממתינים בתור")
            }
            return@withContext 0
        }

        withContext(Dispatchers.Main) {
            onProgress?.invoke("נמצאו ${queueItems.size} ספרים להורדה...")
        }

        val downloadDir = getWritableBooksDirectory(context)

        var successCount = 0
        var firstDownloadedFile: File? = null
        var firstDownloadedBookTitle = ""

        for ((index, item) in queueItems.withIndex()) {
            withContext(Dispatchers.Main) {
                onProgress?.invoke("מוריד (${index + 1}/${queueItems.size}): ${item.title}...")
            }

            // Sanitize filename to comply with file system restrictions
            val safeTitle = item.title.replace(Pattern.compile("[\\\\/:*?\"<>|]").toRegex(), "_").trim()
            val safeAuthor = item.author.replace(Pattern.compile("[\\\\/:*?\"<>|]").toRegex(), "_").trim()
            // A format of .PDF becomes pdf. A blank format falls back to epub.
            val ext = if (item.format.isNotBlank()) {
                item.format.lowercase().removePrefix(".").replace(Pattern.compile("[\\\\/:*?\"<>|]").toRegex(), "_").trim()
            } else {
                "epub"
            }
            // The author is added only when it is non-blank and differs from the fixed literal.
            // Otherwise the name is just the title plus the extension.
            val finalName = if (safeAuthor.isNotBlank() && safeAuthor != "לא ידוע") {
                "$safeTitle - $safeAuthor.$ext"
            } else {
                "$safeTitle.$ext"
            }

            val destFile = File(downloadDir, finalName)
            val success = BridgeApiClient.downloadBook(serverUrl, deviceToken, item.bookId, destFile)
            if (success) {
                successCount++
                if (firstDownloadedFile == null) {
                    firstDownloadedFile = destFile
                    firstDownloadedBookTitle = item.title
                }
                
                // Notify MediaScanner so that it appears in other apps' libraries immediately
                NeoReaderDispatcher.scanFile(context, destFile)

                // Save history item (including locally updated path)
                prefs.addHistoryItem(
                    HistoryItem(
                        bookId = item.bookId,
                        title = item.title,
                        author = item.author,
                        filePath = destFile.absolutePath,
                        timestamp = System.currentTimeMillis()
                    )
                )

                // The ack reports the local absolute path back to the server.
                BridgeApiClient.sendAck(serverUrl, deviceToken, item.bookId, "completed", "Saved to ${destFile.absolutePath}")
            } else {
                Log.e(TAG, "Failed downloading book: ${item.title}")
                BridgeApiClient.sendAck(serverUrl, deviceToken, item.bookId, "failed", "Download failed on client device")
            }
        }

        // firstDownloadedFile is non-null only if at least one download succeeded, so auto-open is
        // skipped when all of them fail.
        if (prefs.autoOpen && firstDownloadedFile != null) {
            withContext(Dispatchers.Main) {
                val openMessage = if (successCount > 1) {
                    "הורדו $successCount ספרים בהצלחה למדף הספרים. פותח את כרך 1: $firstDownloadedBookTitle"
                } else {
                    "פותח את $firstDownloadedBookTitle ב-NeoReader..."
                }
                onProgress?.invoke(openMessage)

                // The var is captured by the lambda, so Kotlin cannot smart-cast it. The non-null
                // check above is what makes the !! hold.
                val success = NeoReaderDispatcher.openBook(context, firstDownloadedFile!!)
                // If NeoReader is missing, or the context is not an activity,
                // trigger a heads-up notification
                if (!success || context !is Activity) {
                    BridgeSyncService.notifyBookReady(context, firstDownloadedFile!!, firstDownloadedBookTitle, successCount)
                }
            }
        } else {
            withContext(Dispatchers.Main) {
                onProgress?.invoke("סנכרון הושלם ($successCount ספרים)")
            }
        }

        successCount
    }
}
