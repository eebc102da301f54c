package co.belsavo.dapim.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Listens for device boot and wake broadcasts.
 * If paired, starts the background sync service and triggers an immediate sync check.
 */
class BootAndWakeReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "BootAndWakeReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or one without an action ends here, before preferences are read.
        val action = intent?.action ?: return
        Log.i(TAG, "Received system broadcast event: $action")

        val prefs = BridgePreferences(context)
        // Unpaired devices neither start the service nor sync.
        if (!prefs.isPaired()) {
            Log.d(TAG, "Device not paired - ignoring wake event")
            return
        }

        // 1. Start the background sync service if enabled
        if (prefs.backgroundSyncEnabled) {
            BridgeSyncService.start(context)
        }

        // 2. Trigger an asynchronous, immediate sync check in the background
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.i(TAG, "Triggering immediate wake sync check for action: $action")
                BridgeSyncManager.syncNow(context)
            } catch (e: Exception) {
                Log.w(TAG, "Error in BootAndWakeReceiver sync check: ${e.message}")
            } finally {
                pendingResult.finish()
            }
        }
    }
}
