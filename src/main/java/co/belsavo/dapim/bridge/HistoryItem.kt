/*
 * One recent-book entry, which BridgePreferences stores as a JSON object.
 */
package co.belsavo.dapim.bridge

data class HistoryItem(
    val bookId: Int,
    val title: String,
    val author: String,
    val filePath: String,
    val timestamp: Long
)
