/*
 * Drives Google sign-in through the real MainActivity. tapGoogle installs the host, adds a Google
 * account to AccountManager, launches the activity, reads its private appState by reflection and
 * taps the sign-in button. GoogleSignInStandIn.userPicksAccount decides whether the credential
 * flow returns the account or a cancellation, and reset sets it back to true after each test so
 * the next test starts from a successful pick.
 */
package com.elremex.android

import android.accounts.Account
import android.accounts.AccountManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elremex.android.data.awaitMain
import com.elremex.stub.GoogleSignInStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Google sign-in through MainActivity, CredentialManager and the credential stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiGoogleSignInTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val googleAccount = Account("owner@gmail.example", "com.google")

    private fun tapGoogle(): NimsyAppState {
        TestHost.install()
        // The sign-in is expected to offer this account; the second test removes it to get the
        // no-account error.
        AccountManager.get(ApplicationProvider.getApplicationContext()).addAccountExplicitly(googleAccount, null, null)
        lateinit var state: NimsyAppState
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            // appState is private, so reflection reads the same object the UI updates; onActivity
            // assigns state before tapGoogle returns it.
            state = MainActivity::class.java.getDeclaredField("appState").apply { isAccessible = true }.get(it) as NimsyAppState
        }
        // performScrollTo brings the button into view before the click, in case it lies below the
        // visible part of the screen.
        compose.onNodeWithText("Войти через Google").performScrollTo().performClick()
        return state
    }

    @After
    fun reset() {
        GoogleSignInStandIn.userPicksAccount = true
    }

    @Test
    fun pickedAccountSignsIn() {
        val state = tapGoogle()
        // Sign-in finishes asynchronously, so awaitMain polls until the state is signed in and the
        // auth check is over.
        awaitMain(15) { state.authenticated && !state.authChecking }
        assertEquals("owner@gmail.example", state.accountEmail)
    }

    @Test
    fun cancelStaysSilentAndProviderErrorShowsItsMessage() {
        GoogleSignInStandIn.userPicksAccount = false
        val state = tapGoogle()
        compose.waitForIdle()
        // A cancelled pick sets no message and leaves the state neither signed in nor busy.
        assertNull(state.message)
        assertFalse(state.authenticated || state.authBusy)
        AccountManager.get(ApplicationProvider.getApplicationContext()).removeAccountExplicitly(googleAccount)
        compose.onNodeWithText("Войти через Google").performScrollTo().performClick()
        awaitMain(15) { state.message != null }
        compose.onNodeWithText("На устройстве нет аккаунта Google").assertExists()
    }
}
