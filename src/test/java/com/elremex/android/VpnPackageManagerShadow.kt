package com.elremex.android

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Robolectric 4.18.1 answers getPackagesHoldingPermissions only in its int-flags form; the
 * PackageInfoFlags form (API 33+) that VpnManager.installedApplications calls throws
 * UnsupportedOperationException. This shadow hands it to the int form. Register it with
 * `@Config(shadows = [VpnPackageManagerShadow::class])` (or `shadows=` in robolectric.properties).
 */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class VpnPackageManagerShadow : ShadowApplicationPackageManager() {
    @Implementation(minSdk = 33)
    protected fun getPackagesHoldingPermissions(
        permissions: Array<String>,
        flags: PackageManager.PackageInfoFlags,
    ): List<PackageInfo> = getPackagesHoldingPermissions(permissions, flags.value.toInt())
}
