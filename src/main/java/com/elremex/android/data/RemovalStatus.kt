/*
 * The server's status of a removal operation.
 */
package com.elremex.android.data

enum class RemovalStatus { Pending, Retrying, Completed }
