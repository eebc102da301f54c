/*
 * Reacts to a broadcast by starting a background sync through BridgeSyncManager.syncNow, but only
 * when BridgePreferences reports the device as paired and the active network offers internet.
 * Unpaired devices, a missing ConnectivityManager and absent network data all end the method
 * without syncing. API 23+ reads network capabilities, and older versions fall back to
 * NetworkInfo.isConnected.
 */
package co.belsavo.dapim.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NetworkReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val prefs = BridgePreferences(context)
        if (prefs.isPaired()) {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager == null) return

            val isNetworkValid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Either null returns from onReceive at once, so no sync is started.
                val activeNetwork = connectivityManager.activeNetwork ?: return
                val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return
                // NET_CAPABILITY_INTERNET only says the network claims internet access, not that
                // access was validated.
                capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } else {
                @Suppress("DEPRECATION")
                val networkInfo = connectivityManager.activeNetworkInfo
                networkInfo?.isConnected == true
            }

            if (isNetworkValid) {
                Log.i("NetworkReceiver", "Internet connected - initiating background sync check")
                // Each qualifying broadcast starts its own coroutine in a fresh scope, and
                // onReceive returns without waiting. Sync errors are logged, not rethrown.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        BridgeSyncManager.syncNow(context)
                    } catch (e: Exception) {
                        Log.e("NetworkReceiver", "Error during automatic network sync", e)
                    }
                }
            }
        }
    }
}
