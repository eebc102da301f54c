/*
 * One queued book: queue and book ids, title, author, format and byte size.
 */
package co.belsavo.dapim.bridge

data class QueueBookItem(
    val queueId: Int,
    val bookId: Int,
    val title: String,
    val author: String,
    val format: String,
    val sizeBytes: Long
)
