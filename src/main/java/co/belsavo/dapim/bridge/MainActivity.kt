/*
 * Drives the bridge app's single screen, switching it between an unpaired view and a paired view
 * based on the stored pairing in BridgePreferences. When unpaired, it asks the server for a pair
 * code on an IO coroutine and then polls every three seconds until the code is claimed. It then
 * saves the token and switches to the paired view, which runs a sync and lists recently synced
 * books. Each onResume re-checks storage access, runs the private-book migration and redraws the
 * view that matches the pairing state. Widget listeners send events to the companion's handlers,
 * which change prefs or the sync service directly.
 */
package co.belsavo.dapim.bridge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import co.belsavo.dapim.bridge.databinding.ActivityMainBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: BridgePreferences
    /**
     * Each start of polling cancels the previous job first, so at most one poll loop runs per
     * activity.
     */
    private var pollingJob: Job? = null
    private var pairCodeJob: Job? = null
    private var currentPairCode: String? = null
    /**
     * Limits the automatic storage prompt to the first check in this activity instance; later
     * checks only show the warning.
     */
    private var storagePrompted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = BridgePreferences(this)

        setupUI()
        checkStoragePermissions()
    }

    private fun checkStoragePermissions() {
        // Notification permission is a runtime grant only from API 33, and its result under
        // request code 102 is not handled in onRequestPermissionsResult.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                androidx.core.app.ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 102)
            }
        }

        val hasPermission = hasStoragePermission()
        if (!hasPermission) {
            binding.layoutStoragePermissionWarning.visibility = android.view.View.VISIBLE
            if (!storagePrompted) {
                storagePrompted = true
                requestStoragePermission()
            }
        } else {
            binding.layoutStoragePermissionWarning.visibility = android.view.View.GONE
        }
    }

    private fun hasStoragePermission(): Boolean {
        // From API 30 only all-files access counts. API 23–29 use the runtime write permission.
        // Below 23 permissions are granted at install, so true is returned.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            android.os.Environment.isExternalStorageManager()
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    @Suppress("DEPRECATION")
    private fun requestStoragePermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // On API 30+ access is granted in a settings screen, not a dialog, so the result comes
            // back through onResume's re-check rather than onRequestPermissionsResult.
            try {
                val intent = android.content.Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                intent.data = android.net.Uri.parse("package:$packageName")
                startActivity(intent)
            } catch (e: Exception) {
                // If the per-app settings screen can't be opened, the general all-files-access
                // list is tried, and a toast is shown only if both fail.
                try {
                    val fallback = android.content.Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                    startActivity(fallback)
                } catch (fallbackEx: Exception) {
                    Toast.makeText(this, "לא ניתן לפתוח את מסך הגדרות האחסון", Toast.LENGTH_SHORT).show()
                }
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            androidx.core.app.ActivityCompat.requestPermissions(this, 
                arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE), 
                101
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only 101, the code requestStoragePermission uses on API 23–29, is handled. Once granted,
        // the warning is hidden and migration runs off the main thread.
        if (requestCode == 101) {
            if (hasStoragePermission()) {
                binding.layoutStoragePermissionWarning.visibility = android.view.View.GONE
                lifecycleScope.launch(Dispatchers.IO) {
                    BridgeSyncManager.migrateAndPurgePrivateBooks(this@MainActivity)
                }
            }
        }
    }

    private fun setupUI() {
        binding.tvAppVersion.text = "v${BuildConfig.VERSION_NAME}"
        binding.btnGrantStoragePermission.setOnClickListener(MainClickListener(this, 0))
        binding.cbAutoOpen.isChecked = prefs.autoOpen
        binding.cbAutoOpen.setOnCheckedChangeListener(MainCheckedChangeListener(this, 0))

        binding.cbBackgroundSync.isChecked = prefs.backgroundSyncEnabled
        binding.cbBackgroundSync.setOnCheckedChangeListener(MainCheckedChangeListener(this, 1))

        binding.btnRefreshCode.setOnClickListener(MainClickListener(this, 1))

        binding.btnSyncNow.setOnClickListener(MainClickListener(this, 2))

        binding.btnUnpair.setOnClickListener(MainClickListener(this, 3))

        // The server URL is saved only when the field loses focus with a non-empty, changed value.
        // A new pair code is then requested from the new server, because a code from the old one
        // can't be used there.
        binding.etServerUrl.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val url = binding.etServerUrl.text.toString().trim()
                if (url.isNotEmpty() && url != prefs.serverUrl) {
                    prefs.serverUrl = url
                    updateInstructions(url)
                    startPairingFlow()
                }
            }
        }
    }

    private fun showPairedUI() {
        // Stops the pairing poll, since once paired there is no code left to wait for.
        pollingJob?.cancel()
        binding.layoutUnpaired.visibility = View.GONE
        binding.layoutPaired.visibility = View.VISIBLE
        binding.tvPairedDeviceName.text = "מכשיר מחובר: ${prefs.deviceName}"
        binding.tvPairedServer.text = "שרת: ${prefs.serverUrl}"
        binding.tvCompatibilityProfile.text = NeoReaderDispatcher.getCompatibilityProfile(this)
        binding.tvSyncStatus.text = "הכל מעודכן"
        renderRecentHistory()
    }

    private fun renderRecentHistory() {
        // Cleared first so repeated calls after each sync don't stack duplicate rows.
        binding.containerRecentBooks.removeAllViews()
        val history = prefs.getRecentHistory()
        
        if (history.isEmpty()) {
            binding.tvNoRecentBooks.visibility = View.VISIBLE
        } else {
            binding.tvNoRecentBooks.visibility = View.GONE
            // Timestamps are read as epoch milliseconds, so an entry synced at 14:05 on the 3rd of
            // March shows as 03/03/yyyy 14:05 in the device time zone.
            val sdf = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.getDefault())
            
            for (entry in history) {
                val itemBinding = co.belsavo.dapim.bridge.databinding.ItemHistoryBookBinding.inflate(LayoutInflater.from(this), binding.containerRecentBooks, false)
                
                itemBinding.tvBookTitle.text = entry.title
                // A blank author, or the stored placeholder value, is shown as empty text.
                val authorText = if (entry.author.isNotBlank() && entry.author != "לא ידוע") entry.author else ""
                itemBinding.tvBookAuthor.text = authorText
                itemBinding.tvSyncedTime.text = "הוזרם בתאריך: ${sdf.format(java.util.Date(entry.timestamp))}"
                
                itemBinding.btnOpenBook.setOnClickListener {
                    var fileToOpen = java.io.File(entry.filePath)
                    // When the recorded path is gone, a file with the same name in the writable
                    // books directory is used instead. The history record is then rewritten to
                    // point at it.
                    if (!fileToOpen.exists()) {
                        // Fallback: look for a file with the same name in the writable books directory
                        val booksDir = BridgeSyncManager.getWritableBooksDirectory(this@MainActivity)
                        val alternativeFile = java.io.File(booksDir, fileToOpen.name)
                        if (alternativeFile.exists()) {
                            // Update history record automatically
                            prefs.updateHistoryPath(entry.filePath, alternativeFile.absolutePath)
                            fileToOpen = alternativeFile
                        }
                    }
                    
                    if (fileToOpen.exists()) {
                        NeoReaderDispatcher.openBook(this@MainActivity, fileToOpen)
                    } else {
                        Toast.makeText(this@MainActivity, "הקובץ אינו קיים במכשיר", Toast.LENGTH_SHORT).show()
                    }
                }
                binding.containerRecentBooks.addView(itemBinding.root)
            }
        }
    }

    private fun showUnpairedUI() {
        binding.layoutUnpaired.visibility = View.VISIBLE
        binding.layoutPaired.visibility = View.GONE
        binding.etServerUrl.setText(prefs.serverUrl)
        updateInstructions(prefs.serverUrl)
        // A code still being polled is kept, so one entered in the browser while the user was
        // away still completes pairing on return.
        if (pollingJob?.isActive != true) startPairingFlow()
    }

    private fun startPairingFlow() {
        pollingJob?.cancel()
        // Placeholder texts show while the request is in flight; the code text is replaced only
        // when the coroutine returns.
        binding.tvPairCode.text = "...."
        binding.tvPairStatus.text = "מפיק קוד צימוד מהשרת..."
        
        val serverUrl = prefs.serverUrl
        updateInstructions(serverUrl)
        val cleanUrl = getCleanPairUrl(serverUrl)

        // The trim removes stray spaces when the manufacturer or model string is blank.
        val friendlyName = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim()

        // A request still pending from an earlier start is cancelled, so its late code can't
        // replace this one.
        pairCodeJob?.cancel()
        pairCodeJob = lifecycleScope.launch(Dispatchers.IO) {
            val claimResult = BridgeApiClient.requestPairCode(serverUrl, "Onyx Boox", friendlyName)
            withContext(Dispatchers.Main) {
                // A null result means no code was obtained: an error is shown and no polling
                // starts, so the user must refresh or change the URL.
                if (claimResult != null) {
                    currentPairCode = claimResult
                    binding.tvPairCode.text = claimResult
                    binding.tvPairStatus.text = "ממתין לאישור בדפדפן ($cleanUrl)..."
                    startPollingForPairing(claimResult)
                } else {
                    binding.tvPairCode.text = "----"
                    binding.tvPairStatus.text = "שגיאת התחברות לשרת. בדוק את הכתובת ונסה שוב."
                }
            }
        }
    }

    private fun getCleanPairUrl(url: String): String {
        return try {
            val uri = java.net.URI(url)
            // The scheme is dropped and default ports are hidden. A host with port 8080 gives
            // host:8080/pair, while ports 80 or 443 give just host/pair. With no parsed host, the
            // raw string stripped of scheme and slashes is used. A parse error falls back to the
            // trimmed string plus /pair.
            val host = uri.host ?: url.removePrefix("http://").removePrefix("https://").trim('/')
            val port = if (uri.port != -1 && uri.port != 80 && uri.port != 443) ":${uri.port}" else ""
            "$host$port/pair"
        } catch (e: Exception) {
            "${url.trim('/')}/pair"
        }
    }

    private fun updateInstructions(serverUrl: String) {
        val cleanUrl = getCleanPairUrl(serverUrl)
        val fullText = "הזן קוד זה בדפדפן בכתובת $cleanUrl כדי לחבר את המכשיר לספרייה שלך:"
        binding.tvPairInstructions.text = fullText
    }

    private fun startPollingForPairing(claimId: String) {
        pollingJob?.cancel()
        pollingJob = lifecycleScope.launch(Dispatchers.IO) {
            while (isActive) {
                // The delay comes before each check, so the first status request goes out three
                // seconds after the code arrives.
                delay(3000)
                // Reads prefs.serverUrl on each pass, so it polls whatever URL is currently saved.
                val result = BridgeApiClient.checkPairStatus(prefs.serverUrl, claimId)
                // Only a claimed result with a non-blank token counts as paired. Any other result,
                // including null, just waits for the next pass.
                if (result != null && result.claimed && !result.token.isNullOrBlank()) {
                    prefs.deviceToken = result.token
                    prefs.deviceId = result.deviceId
                    // A blank device name from the server leaves the previously stored name
                    // unchanged.
                    if (!result.deviceName.isNullOrBlank()) {
                        prefs.deviceName = result.deviceName
                    }
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@MainActivity, "המכשיר צומד בהצלחה!", Toast.LENGTH_SHORT).show()
                        // showPairedUI cancels pollingJob, which is this same coroutine, so the
                        // loop ends there. triggerSync runs in its own lifecycleScope job, so it
                        // is not cancelled with it.
                        showPairedUI()
                        triggerSync()
                    }
                    break
                }
            }
        }
    }

    private fun triggerSync() {
        // The button stays disabled until syncNow returns, so it can't start a second sync
        // meanwhile. Calls from onResume or pairing do not check this flag.
        binding.btnSyncNow.isEnabled = false
        binding.tvSyncStatus.text = getString(R.string.syncing)
        // Launched on the main dispatcher, so the status callback and the list redraw can touch
        // views directly.
        lifecycleScope.launch {
            val newCount = BridgeSyncManager.syncNow(this@MainActivity) { status ->
                binding.tvSyncStatus.text = status
            }
            binding.btnSyncNow.isEnabled = true
            renderRecentHistory()
            if (newCount > 0) {
                Toast.makeText(this@MainActivity, "הוזרמו $newCount ספרים חדשים!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        pollingJob?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Re-check storage permission status and update the warning
        val hasPerm = hasStoragePermission()
        binding.layoutStoragePermissionWarning.visibility = if (hasPerm) android.view.View.GONE else android.view.View.VISIBLE

        // Migration runs on every resume, so books are moved as soon as access granted in settings
        // is back in effect.
        lifecycleScope.launch(Dispatchers.IO) {
            BridgeSyncManager.migrateAndPurgePrivateBooks(this@MainActivity)
        }
        if (prefs.isPaired()) {
            showPairedUI()
            // The background service is started only when the user has enabled it. Unpaired
            // devices always stop it.
            if (prefs.backgroundSyncEnabled) BridgeSyncService.start(this)
            triggerSync() // Sync on resume
        } else {
            BridgeSyncService.stop(this)
            showUnpairedUI()
        }
    }

    companion object {
        @JvmStatic
        fun onAutoOpenChanged(activity: MainActivity, view: CompoundButton, isChecked: Boolean) = with(activity) {
            prefs.autoOpen = isChecked
        }

        @JvmStatic
        fun onBackgroundSyncChanged(activity: MainActivity, view: CompoundButton, isChecked: Boolean) = with(activity) {
            prefs.backgroundSyncEnabled = isChecked
            // The service runs only when the box is checked and the device is paired. Every other
            // case stops it, so checking the box while unpaired has no effect until the next
            // resume.
            if (isChecked && prefs.isPaired()) {
                BridgeSyncService.start(this)
            } else {
                BridgeSyncService.stop(this)
            }
        }

        @JvmStatic
        fun onSyncNowClicked(activity: MainActivity, v: View) = with(activity) {
            triggerSync()
        }

        @JvmStatic
        fun onUnpairClicked(activity: MainActivity, v: View) = with(activity) {
            // The pairing is cleared before showUnpairedUI, so the unpaired view and its new code
            // request see the cleared state.
            prefs.clearPairing()
            BridgeSyncService.stop(this)
            Toast.makeText(this, "הצימוד נותק", Toast.LENGTH_SHORT).show()
            showUnpairedUI()
        }

        @JvmStatic
        fun onRefreshCodeClicked(activity: MainActivity, v: View) = with(activity) {
            // Starts over with a new code, cancelling any pending code request and poll from the
            // previous code.
            startPairingFlow()
        }

        @JvmStatic
        fun onGrantStoragePermissionClicked(activity: MainActivity, v: View) = with(activity) {
            requestStoragePermission()
        }
    }
}
