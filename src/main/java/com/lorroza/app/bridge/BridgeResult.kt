/*
 * Bridge response envelope; the companion builds a SUCCESS result carrying data, or an error
 * carrying a code and message.
 */
package com.lorroza.app.bridge

data class BridgeResult<T>(
    val code: String = "SUCCESS",
    val data: T? = null,
    val message: String? = null
) {
    companion object {
        fun <T> success(data: T?): BridgeResult<T> = BridgeResult(code = "SUCCESS", data = data)
        fun error(code: String, message: String): BridgeResult<Nothing> = BridgeResult(code = code, message = message)
    }
}
