/*
 * Stores the bridge's pairing credentials, server URL, device name, sync flags and a recent-books
 * list in one private SharedPreferences file. The recent list is kept as a JSON array string. It
 * is read back with getRecentHistory, and addHistoryItem and updateHistoryPath rebuild it and
 * write the whole string again. isPaired and clearPairing treat the device token as the single
 * sign of pairing.
 */
package co.belsavo.dapim.bridge

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class BridgePreferences(context: Context) {
    /**
     * Every accessor below reads and writes this one file. apply() updates the in-memory values at
     * once and writes to disk asynchronously, so a getter called right after a setter already sees
     * the new value.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("dapim_bridge_prefs", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_DEVICE_TOKEN = "device_token"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_DEVICE_NAME = "device_name"
        private const val KEY_AUTO_OPEN = "auto_open"
        private const val KEY_BACKGROUND_SYNC = "background_sync"
        private const val KEY_RECENT_HISTORY = "recent_history"
    }

    /**
     * The getter falls back to a built-in default URL when nothing is stored. The setter strips
     * surrounding whitespace and every trailing slash, so "  host/api//  " is saved as "host/api".
     */
    var serverUrl: String
        get() = prefs.getString(KEY_SERVER_URL, "https://books.example") ?: "https://books.example"
        set(value) {
            // Trim trailing slashes for clean formatting
            val cleanValue = value.trim().trimEnd('/')
            prefs.edit().putString(KEY_SERVER_URL, cleanValue).apply()
        }

    /**
     * Passing null to putString removes the key, so setting null makes the getter return null
     * again.
     */
    var deviceToken: String?
        get() = prefs.getString(KEY_DEVICE_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_DEVICE_TOKEN, value).apply()

    var deviceId: String?
        get() = prefs.getString(KEY_DEVICE_ID, null)
        set(value) = prefs.edit().putString(KEY_DEVICE_ID, value).apply()

    var deviceName: String
        get() = prefs.getString(KEY_DEVICE_NAME, "Onyx Boox") ?: "Onyx Boox"
        set(value) = prefs.edit().putString(KEY_DEVICE_NAME, value).apply()

    var autoOpen: Boolean
        get() = prefs.getBoolean(KEY_AUTO_OPEN, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_OPEN, value).apply()

    var backgroundSyncEnabled: Boolean
        get() = prefs.getBoolean(KEY_BACKGROUND_SYNC, true)
        set(value) = prefs.edit().putBoolean(KEY_BACKGROUND_SYNC, value).apply()

    /**
     * Parses the stored array in order. A missing author gets a fixed placeholder, and a missing
     * timestamp takes the current time at read. Any parse error, such as an entry without book_id,
     * title or file_path, ends the loop and returns only the entries read before it.
     */
    fun getRecentHistory(): List<HistoryItem> {
        val jsonStr = prefs.getString(KEY_RECENT_HISTORY, "[]") ?: "[]"
        val list = mutableListOf<HistoryItem>()
        try {
            val array = JSONArray(jsonStr)
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                list.add(
                    HistoryItem(
                        bookId = obj.getInt("book_id"),
                        title = obj.getString("title"),
                        author = obj.optString("author", "לא ידוע"),
                        filePath = obj.getString("file_path"),
                        timestamp = obj.optLong("timestamp", System.currentTimeMillis())
                    )
                )
            }
        } catch (e: Exception) {
            // Ignore parsing issues
        }
        return list
    }

    fun addHistoryItem(item: HistoryItem) {
        // Dropping any entry with the same bookId first means re-adding a book moves it to the
        // front instead of duplicating it. With 20 stored items and a new book the list reaches
        // 21, and take(20) drops the oldest.
        val currentHistory = getRecentHistory().filter { it.bookId != item.bookId }.toMutableList()
        currentHistory.add(0, item) // Put new item at start
        val trimmed = currentHistory.take(20) // Keep top 20

        val array = JSONArray()
        for (h in trimmed) {
            val obj = JSONObject().apply {
                put("book_id", h.bookId)
                put("title", h.title)
                put("author", h.author)
                put("file_path", h.filePath)
                put("timestamp", h.timestamp)
            }
            array.put(obj)
        }
        prefs.edit().putString(KEY_RECENT_HISTORY, array.toString()).apply()
    }

    /**
     * Replaces the path of every entry whose filePath equals oldPath, keeping order and count.
     * Storage is rewritten only when at least one entry matched.
     */
    fun updateHistoryPath(oldPath: String, newPath: String) {
        val current = getRecentHistory()
        var modified = false
        val updated = current.map {
            if (it.filePath == oldPath) {
                modified = true
                it.copy(filePath = newPath)
            } else {
                it
            }
        }
        if (modified) {
            val array = JSONArray()
            for (h in updated) {
                val obj = JSONObject().apply {
                    put("book_id", h.bookId)
                    put("title", h.title)
                    put("author", h.author)
                    put("file_path", h.filePath)
                    put("timestamp", h.timestamp)
                }
                array.put(obj)
            }
            prefs.edit().putString(KEY_RECENT_HISTORY, array.toString()).apply()
        }
    }

    /**
     * A stored but blank token counts as unpaired.
     */
    fun isPaired(): Boolean = !deviceToken.isNullOrBlank()

    /**
     * Only the token and device id go. Server URL, device name, flags and history stay.
     */
    fun clearPairing() {
        prefs.edit()
            .remove(KEY_DEVICE_TOKEN)
            .remove(KEY_DEVICE_ID)
            .apply()
    }
}
