/*
 * Hosts the Compose UI and routes its three user actions (VPN toggle, quick-settings tile request
 * and Google sign-in) to a shared NimsyAppState created in onCreate. Lifecycle callbacks start and
 * stop that state. Both onResume and a callback handed to the state lead into autoConnectIfReady,
 * which toggles the VPN only when the state grants a pending request. Two in-progress flags mark
 * times when the activity leaves the foreground for a system dialog, so onStop can tell the state
 * not to treat that as a real exit.
 */
package com.elremex.android

import android.app.StatusBarManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.elremex.android.ui.NimsyVpnApp
import com.elremex.android.ui.theme.NimsyTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
  private lateinit var appState: NimsyAppState
  /**
   * Set while the credential chooser is open and cleared in the coroutine's finally block; it also
   * blocks repeated sign-in taps.
   */
  private var googleSignInInProgress = false
  private var vpnPermissionInProgress = false
  private val credentialManager by lazy { CredentialManager.create(this) }

  /**
   * Registered as a field so it exists before the activity starts, as the Activity Result API
   * requires. A denied or cancelled consent clears the flag but leaves the VPN disconnected.
   */
  private val vpnPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
    vpnPermissionInProgress = false
    if (result.resultCode == RESULT_OK) appState.connectSelected()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.statusBarColor = Color.rgb(18, 22, 20)
    window.navigationBarColor = Color.rgb(18, 22, 20)
    val insetsController = WindowCompat.getInsetsController(window, window.decorView)
    insetsController.isAppearanceLightStatusBars = false
    insetsController.isAppearanceLightNavigationBars = false
    appState = NimsyAppState(applicationContext, ::autoConnectIfReady)
    setContent {
      NimsyTheme {
        NimsyVpnApp(
          appState = appState,
          onToggle = ::toggleVpn,
          onAddTile = ::requestAddTile,
          onGoogleSignIn = ::signInWithGoogle,
        )
      }
    }
  }

  override fun onStart() {
    super.onStart()
    // appState is lateinit, so this guards against a start before onCreate has assigned it.
    if (::appState.isInitialized) {
      appState.start()
    }
  }

  override fun onStop() {
    if (::appState.isInitialized) {
      // The argument is false while a VPN consent dialog or Google chooser is showing, or during a
      // configuration change such as rotation, because in those cases the activity comes back
      // shortly.
      appState.stop(!vpnPermissionInProgress && !googleSignInInProgress && !isChangingConfigurations)
    }
    super.onStop()
  }

  override fun onResume() {
    super.onResume()
    autoConnectIfReady()
  }

  private fun autoConnectIfReady() {
    if (!::appState.isInitialized) return
    // Passes whether the activity is resumed; a true result takes the same path as a user tap.
    if (appState.consumeAutoConnectRequest(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))) {
      toggleVpn()
    }
  }

  private fun toggleVpn() {
    val state = appState
    // Ignores taps while a connect or disconnect is already running.
    if (state.busy) return
    if (state.status.active) {
      state.disconnect()
      return
    }
    // Returns null when the app already holds VPN consent; otherwise the system consent dialog is
    // shown and connecting waits for its result.
    val prepareIntent = VpnService.prepare(this)
    if (prepareIntent == null) {
      state.connectSelected()
    } else {
      vpnPermissionInProgress = true
      vpnPermissionLauncher.launch(prepareIntent)
    }
  }

  private fun requestAddTile() {
    // requestAddTileService exists from Android 13; older versions open the quick settings screen,
    // where a device has one, so the user can add the tile by hand.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      val statusBarManager = getSystemService(StatusBarManager::class.java)
      val tile = ComponentName(this, QuickSettingsTileService::class.java)
      val icon = Icon.createWithResource(this, R.drawable.ic_vpn_tile)
      statusBarManager.requestAddTileService(tile, getString(R.string.app_name), icon, mainExecutor) { result ->
        if (result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED ||
          result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED
        ) {
          // Both outcomes mean the tile is present, so the recorded flag is the same either way.
          VpnManager.setTileAdded(true)
        }
      }
    } else {
      openQuickSettings()
    }
  }

  private fun signInWithGoogle() {
    if (googleSignInInProgress) return
    if (appState.authBusy) return
    googleSignInInProgress = true

    val option = GetSignInWithGoogleOption.Builder("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com").build()
    val request = GetCredentialRequest.Builder()
      .addCredentialOption(option)
      .build()

    lifecycleScope.launch {
      val fallbackError = "Не удалось выполнить вход через Google"
      try {
        val result = credentialManager.getCredential(this@MainActivity, request)
        val credential = result.credential
        if (credential is CustomCredential &&
          credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
          // Only a Google ID token credential carries the token that the state receives.
          val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
          appState.signInWithGoogle(googleCredential.idToken)
        } else {
          appState.reportGoogleSignInError("Google вернул неподдерживаемые данные авторизации")
        }
      } catch (_: GetCredentialCancellationException) {
        // User cancelled the chooser; no error banner needed.
      } catch (error: GetCredentialException) {
        // Uses the platform's message and falls back to the generic text when it is null or blank.
        val safeMessage = error.errorMessage?.toString()?.takeIf { it.isNotBlank() } ?: fallbackError
        appState.reportGoogleSignInError(safeMessage)
      } catch (_: Throwable) {
        appState.reportGoogleSignInError(fallbackError)
      } finally {
        googleSignInInProgress = false
      }
    }
  }

  private fun openQuickSettings() {
    try {
      startActivity(Intent("android.settings.QUICK_SETTINGS_SETTINGS"))
    } catch (_: ActivityNotFoundException) {
      // No settings screen handles this action, so nothing opens.
    }
  }
}
