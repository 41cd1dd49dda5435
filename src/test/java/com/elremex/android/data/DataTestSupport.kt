package com.elremex.android.data

import android.os.Looper
import org.robolectric.Shadows.shadowOf

internal const val DATA_API = "https://vpn-api.example/api/mobile"

internal fun dataIdentity(androidId: String) = DeviceIdentity(androidId, "Google", "google", "Pixel 9", "15", "3.3.11")

/** Runs the main looper until [done] holds, for work that comes back from worker threads. */
internal fun awaitMain(seconds: Long = 10, done: () -> Boolean) {
    val until = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < until) { "Timed out" }
        Thread.sleep(50)
    }
}
