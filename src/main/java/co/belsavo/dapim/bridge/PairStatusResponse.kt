/*
 * Holds a claimed flag plus optional token and device fields, each defaulting to null.
 */
package co.belsavo.dapim.bridge

data class PairStatusResponse(
    val claimed: Boolean,
    val token: String? = null,
    val deviceId: String? = null,
    val deviceName: String? = null
)
