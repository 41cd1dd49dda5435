/*
 * Arms a single auto-connect at launch and re-arms it for each new foreground visit; consume fires
 * it once when enabled, foreground, ready and inactive.
 */
package com.elremex.android

class LaunchAutoConnect(enabledAtLaunch: Boolean) {
    private var pending = enabledAtLaunch
    private var newVisit = false

    fun enterForeground(enabled: Boolean) {
        // Only a visit that follows leaveForeground(true) re-reads the setting.
        if (newVisit) pending = enabled
        newVisit = false
    }

    fun leaveForeground(rearm: Boolean) {
        if (rearm) newVisit = true
    }

    fun cancel() {
        pending = false
    }

    fun consume(enabled: Boolean, foreground: Boolean, ready: Boolean, active: Boolean): Boolean {
        if (!enabled || active) pending = false
        if (!pending || !foreground || !ready) return false
        pending = false
        return true
    }
}
