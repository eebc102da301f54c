/*
 * Wraps the bridge server's HTTP endpoints as blocking calls over HttpURLConnection, each built
 * from the endpoint URL with trailing slashes trimmed. requestPairCode posts device details to get
 * a code. checkPairStatus is then polled with that code until the server reports it claimed, which
 * yields the bearer token. fetchQueue, downloadBook and sendAck each take that token to list
 * pending books, stream a file to disk and report the result. Every method catches its own
 * exceptions and signals failure as null, false or an empty list instead of throwing.
 */
package co.belsavo.dapim.bridge

import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state, so calls share nothing but the constants below.
 */
object BridgeApiClient {
    private const val TAG = "BridgeApiClient"
    /**
     * Connect and read timeout in milliseconds for the short JSON calls; downloadBook sets its own
     * longer values.
     */
    private const val TIMEOUT_MS = 15000

    /**
     * Checks the pairing status from the server.
     */
    fun checkPairStatus(endpointUrl: String, pairCode: String): PairStatusResponse? {
        val urlStr = "${endpointUrl.trimEnd('/')}/api/bridge/pair_status?code=$pairCode"
        return try {
            val url = URL(urlStr)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS

            val responseCode = connection.responseCode
            // A non-2xx reply returns null, exactly as an exception does, while
            // PairStatusResponse(claimed = false) means the server answered and pairing is still
            // pending.
            if (responseCode !in 200..299) {
                Log.e(TAG, "Failed checkPairStatus: HTTP $responseCode")
                return null
            }

            val responseText = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(responseText)

            // Parse the pairing status
            val isClaimed = json.optBoolean("claimed", false)
            val statusStr = json.optString("status")

            // Either a true "claimed" flag or a status of "paired" counts as completed pairing.
            if (isClaimed || statusStr == "paired") {
                // Pairing completed! Retrieve api_token from top-level token field or api_token key
                val token = if (json.has("token") && !json.isNull("token")) {
                    json.getString("token")
                } else {
                    json.optString("api_token", "")
                }

                return PairStatusResponse(
                    claimed = true,
                    token = token,
                    deviceId = json.optString("device_id"),
                    deviceName = json.optString("device_name")
                )
            }

            PairStatusResponse(claimed = false)
        } catch (e: Exception) {
            Log.e(TAG, "Error in checkPairStatus", e)
            null
        }
    }

    /**
     * Fetches the offline sync queue from the server.
     */
    fun fetchQueue(endpointUrl: String, token: String): List<QueueBookItem> {
        val urlStr = "${endpointUrl.trimEnd('/')}/api/bridge/queue"
        val queue = mutableListOf<QueueBookItem>()

        try {
            val url = URL(urlStr)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Authorization", "Bearer $token")

            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                Log.e(TAG, "Failed fetchQueue: HTTP $responseCode")
                // An HTTP error yields an empty list, which callers cannot tell apart from an
                // empty queue.
                return queue
            }

            val responseText = connection.inputStream.bufferedReader().use { it.readText() }
            val data = responseText.trim()

            // Accepts either a bare JSON array or an object with an "items" array; an object
            // without "items" gives no entries.
            val itemsArray = if (data.startsWith("[")) {
                JSONArray(data)  // Plain array format
            } else {
                val dataObj = JSONObject(data)
                dataObj.optJSONArray("items") ?: JSONArray()
            }

            for (i in 0 until itemsArray.length()) {
                val subObj = itemsArray.getJSONObject(i)
                
                // The queue id comes from "id", else "queue_id", else 0. Because "book_id" and
                // "title" are read with throwing getters, a malformed entry stops the loop, and
                // the catch returns the entries parsed before it.
                val qId = if (subObj.has("id")) subObj.getInt("id") else subObj.optInt("queue_id", 0)
                val bId = subObj.getInt("book_id")
                val title = subObj.getString("title")
                // Missing optional fields default to a fixed author string, format "epub" and size
                // 0.
                val author = subObj.optString("author", "לא ידוע")
                val format = subObj.optString("format", "epub")
                val size = subObj.optLong("size_bytes", 0L)

                queue.add(QueueBookItem(qId, bId, title, author, format, size))
            }
            return queue
        } catch (e: Exception) {
            Log.e(TAG, "Error in fetchQueue", e)
            return queue
        }
    }

    /**
     * Downloads a book file to a local destination using a .part file.
     */
    fun downloadBook(endpointUrl: String, token: String, bookId: Int, localFile: File, onProgress: ((bytesDownloaded: Long, totalBytes: Long) -> Unit)? = null): Boolean {
        val urlStr = "${endpointUrl.trimEnd('/')}/api/bridge/download/$bookId"
        // The .part file sits beside the target, so the final rename stays within one directory.
        val tempFile = File(localFile.parentFile, "${localFile.name}.part")

        try {
            val url = URL(urlStr)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Longer limits than TIMEOUT_MS: 30 s to connect and 60 s between reads, because file
            // bodies can be large.
            connection.connectTimeout = 30000
            connection.readTimeout = 60000
            connection.setRequestProperty("Authorization", "Bearer $token")

            // Create parent dirs if needed
            localFile.parentFile?.mkdirs()

            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                Log.e(TAG, "Failed downloadBook $bookId: HTTP $responseCode")
                // Removes a .part left over from an earlier attempt.
                if (tempFile.exists()) tempFile.delete()
                return false
            }

            // contentLength is -1 when the server sends no length, so onProgress may receive -1 as
            // the total.
            val totalBytes = connection.contentLength.toLong()

            BufferedInputStream(connection.inputStream).use { input ->
                FileOutputStream(tempFile).use { output ->
                    val data = ByteArray(8192)
                    var total: Long = 0
                    var count: Int
                    // Copies in 8192-byte chunks and calls onProgress after each chunk on the
                    // calling thread, with the running byte count.
                    while (input.read(data).also { count = it } != -1) {
                        total += count
                        output.write(data, 0, count)
                        onProgress?.invoke(total, totalBytes)
                    }
                    output.flush()
                }
            }

            // Swap the finished file into place
            if (tempFile.exists()) {
                // Deletes any existing target first, because File.renameTo may fail when the
                // destination already exists.
                if (localFile.exists()) localFile.delete()
                val success = tempFile.renameTo(localFile)
                // Success also requires a non-empty file, so a zero-byte body returns false even
                // though the renamed file stays in place.
                val result = success && localFile.exists() && localFile.length() > 0
                // Only reached with a leftover .part when the rename failed, and it removes that
                // partial copy.
                if (tempFile.exists()) tempFile.delete()
                return result
            }
            return false
        } catch (e: Exception) {
            Log.e(TAG, "Error in downloadBook $bookId", e)
            try {
                // Cleanup is wrapped in its own try so a failed delete cannot escape the catch
                // block.
                if (tempFile.exists()) tempFile.delete()
            } catch (_: Exception) {
            }
            return false
        }
    }

    /**
     * Posts a status report (ACK) back to the server for an individual file transfer.
     */
    fun sendAck(endpointUrl: String, token: String, bookId: Int, status: String = "completed", details: String = ""): Boolean {
        // Posts a JSON body {"status", "details"}; by default the status is "completed" and the
        // details are empty.
        val urlStr = "${endpointUrl.trimEnd('/')}/api/bridge/ack/$bookId"
        try {
            val url = URL(urlStr)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

            val body = JSONObject().apply {
                put("status", status)
                put("details", details)
            }

            OutputStreamWriter(connection.outputStream, "UTF-8").use { writer ->
                writer.write(body.toString())
                writer.flush()
            }

            // Success depends only on the status code; the response body is never read, and the
            // connection is released once the code is known.
            val ok = connection.responseCode in 200..299
            // Disconnecting after the response code is read releases the connection.
            connection.disconnect()
            return ok
        } catch (e: Exception) {
            Log.e(TAG, "Error in sendAck $bookId", e)
            return false
        }
    }

    /**
     * Requests a pairing code from the server.
     */
    fun requestPairCode(endpointUrl: String, deviceName: String, deviceModel: String): String? {
        val urlStr = "${endpointUrl.trimEnd('/')}/api/bridge/pair_code"
        try {
            val url = URL(urlStr)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")

            // Unlike the other calls, this request carries no Authorization header, because no
            // token exists before pairing.
            val body = JSONObject().apply {
                put("device_name", deviceName)
                put("device_model", deviceModel)
            }

            OutputStreamWriter(connection.outputStream, "UTF-8").use { writer ->
                writer.write(body.toString())
                writer.flush()
            }

            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                Log.e(TAG, "Failed requestPairCode: HTTP $responseCode")
                return null
            }

            val responseText = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(responseText)
            
            // Reads "pair_code" if present, else "code"; a blank value becomes null, so callers
            // treat it like a failed request.
            val code = if (json.has("pair_code")) {
                json.getString("pair_code")
            } else {
                json.optString("code", "")
            }
            return code.ifBlank { null }
        } catch (e: Exception) {
            Log.e(TAG, "Error in requestPairCode", e)
            return null
        }
    }
}
