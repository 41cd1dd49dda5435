/*
 * Where one device removal stands on this side, from the confirmation sheet to a final phase.
 */
package com.elremex.android.data

enum class RemovalPhase { Confirmation, Sending, Processing, Unknown, Changed, Completed, Failed }
