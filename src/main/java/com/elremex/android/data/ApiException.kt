/*
 * An error that carries a status code, a message and an optional retry delay in seconds.
 */
package com.elremex.android.data

open class ApiException(
    val statusCode: Int,
    message: String,
    val retryAfterSeconds: Long? = null,
) : Exception(message)
