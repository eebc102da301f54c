/*
 * Keeps a foreground service polling BridgeSyncManager.syncNow while the device is paired,
 * background sync is on and a network with internet capability exists. The companion's start
 * checks those preferences before launching. onStartCommand checks them again, promotes the
 * service to foreground with a persistent status notification and starts one polling coroutine.
 * onCreate registers both notification channels, including the books channel that notifyBookReady
 * posts to.
 */
package co.belsavo.dapim.bridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File

class BridgeSyncService : Service() {

    companion object {
        private const val TAG = "BridgeSyncService"
        private const val CHANNEL_ID = "dapim_bridge_sync_channel"
        private const val BOOKS_CHANNEL_ID = "dapim_bridge_books_channel"
        private const val NOTIFICATION_ID = 4821
        private const val BOOK_NOTIFICATION_ID = 4822
        /**
         * The delay follows each finished iteration, so the real period is the sync time plus 25
         * seconds.
         */
        private const val POLL_INTERVAL_MS = 25000L

        /**
         * Both the tap and the action button fire the intent NeoReaderDispatcher.createOpenIntent
         * builds for targetFile. BOOK_NOTIFICATION_ID serves as both notify id and request code,
         * so each call replaces the previous book notification, and FLAG_UPDATE_CURRENT replaces
         * the pending intent's extras. Failures are only logged.
         */
        fun notifyBookReady(context: Context, targetFile: File, title: String, books: Int) {
            try {
                val intent = NeoReaderDispatcher.createOpenIntent(context, targetFile)
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    BOOK_NOTIFICATION_ID,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // With books = 3 the title counts three books and the text names title as volume
                // 1. Any value of 1 or less uses the single-book wording.
                val contentTitle = if (books > 1) "הורדו $books ספרים חדשים למכשיר" else "הספר מוכן לקריאה: $title"
                val contentText = if (books > 1) "לחץ לפתיחת כרך 1: $title" else "לחץ כאן לפתיחה מיידית ב-NeoReader"

                val builder = NotificationCompat.Builder(context, BOOKS_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher_book)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .addAction(R.drawable.ic_launcher_book, "קריאה", pendingIntent)

                val notification = builder.build()
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                nm?.notify(BOOK_NOTIFICATION_ID, notification)
            } catch (e: Exception) {
                Log.e(TAG, "Failed showing book notification", e)
            }
        }

        /**
         * Does nothing unless paired with sync enabled. From API 26 it uses
         * startForegroundService, which obliges onStartCommand to call startForeground promptly.
         */
        fun start(context: Context) {
            val prefs = BridgePreferences(context)
            if (!prefs.isPaired() || !prefs.backgroundSyncEnabled) return

            val intent = Intent(context, BridgeSyncService::class.java)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed starting BridgeSyncService: ${e.message}")
            }
        }

        fun stop(context: Context) {
            val intent = Intent(context, BridgeSyncService::class.java)
            try {
                context.stopService(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Failed stopping BridgeSyncService: ${e.message}")
            }
        }
    }

    /**
     * SupervisorJob stops a failed child from cancelling the whole scope, and Dispatchers.IO keeps
     * the blocking loop work off the main thread.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var syncLoopJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Channels must exist before onStartCommand posts on CHANNEL_ID.
        createNotificationChannel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job means no further iteration starts once the service is gone.
        syncLoopJob?.cancel()
        Log.i(TAG, "BridgeSyncService destroyed")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = BridgePreferences(this)
        // Checked again because a sticky restart or a direct start can arrive after pairing was
        // cleared or sync was turned off.
        if (!prefs.isPaired() || !prefs.backgroundSyncEnabled) {
            Log.i(TAG, "Sync service stopped: unpaired or disabled by user")
            stopSelf()
            return START_NOT_STICKY
        }

        // Show persistent foreground notification to keep the service alive
        val notification = buildNotification("דפים מחובר וממתין להזרמת ספרים")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        startSyncLoop()
        // START_STICKY lets the system recreate the service after it is killed, which re-runs the
        // checks above and restarts the loop.
        return START_STICKY
    }

    /**
     * This is the ongoing low-priority status notification, and tapping it opens MainActivity.
     */
    private fun buildNotification(text: String): Notification {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_book)
            .setContentTitle("Dapim Bridge")
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .build()
    }

    /**
     * Channels exist only from API 26. The sync channel is silent and unbadged, while the books
     * channel is high-importance with badge, vibration and lights. Re-creating a channel with the
     * same id does not duplicate it.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val syncChannel = NotificationChannel(
                CHANNEL_ID,
                "Dapim Bridge Sync",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Background sync status"
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
            }

            val booksChannel = NotificationChannel(
                BOOKS_CHANNEL_ID,
                "Dapim Bridge Books",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "New books ready to read"
                setShowBadge(true)
                enableVibration(true)
                enableLights(true)
            }

            val nm = getSystemService(NotificationManager::class.java)
            nm?.createNotificationChannel(syncChannel)
            nm?.createNotificationChannel(booksChannel)
        }
    }

    /**
     * From API 23 this only checks that the active network claims internet capability, which does
     * not prove the server is reachable. Older versions use activeNetworkInfo instead.
     */
    private fun isNetworkConnected(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork = cm.activeNetwork ?: return false
            val cap = cm.getNetworkCapabilities(activeNetwork) ?: return false
            return cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            return cm.activeNetworkInfo?.isConnected == true
        }
    }

    private fun startSyncLoop() {
        // Cancelling any earlier loop keeps repeated onStartCommand calls from running parallel
        // loops.
        syncLoopJob?.cancel()
        syncLoopJob = serviceScope.launch {
            val prefs = BridgePreferences(this@BridgeSyncService)
            Log.i(TAG, "Autonomous background sync loop started")

            while (this.isActive) {
                try {
                    // Preferences are re-read each pass, so unpairing or disabling sync stops
                    // syncing within one interval even while the service keeps running.
                    if (prefs.isPaired() && prefs.backgroundSyncEnabled && isNetworkConnected()) {
                        BridgeSyncManager.syncNow(this@BridgeSyncService)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Background sync iteration check error: ${e.message}")
                }

                delay(POLL_INTERVAL_MS)
            }
        }
    }
}
