package com.elremex.android.ui

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.elremex.android.MainActivity
import com.elremex.android.TestHost
import com.elremex.android.VpnManager
import com.elremex.android.data.DeviceIdentity
import com.elremex.android.data.NimsyApiClient
import com.elremex.android.data.SyncMetadataStore
import com.elremex.android.resetVpnManager
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.UUID

/** The screens' jobs through MainActivity against the stub API server. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class ScreenJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            TestHost.install()
            resetVpnManager()
            Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
            for ((name, label) in listOf("com.example.notes" to "Notes", "ru.sberbankmobile" to "Sber")) {
                shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                    packageName = name
                    applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
                })
            }
        }
    }).around(compose)

    private fun waitText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    fun png(name: String) {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        java.io.File("/tmp/ui-$name.png").outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun tab(title: String) = compose.onNode(hasText(title) and isSelectable()).performClick()

    private fun fill(email: String, password: String) {
        compose.onNodeWithText("Электронная почта").performTextReplacement(email)
        compose.onNodeWithText("Пароль").performTextReplacement(password)
    }

    /** An account registered from another installation ("Pixel Test"), paid when asked. */
    private fun account(paid: Boolean = false): String {
        val email = "screen-${UUID.randomUUID()}@example.com"
        NimsyApiClient("https://vpn-api.example/api/mobile").register(
            email, PASSWORD, DeviceIdentity("00000000000000aa", "Google", "google", "Pixel Test", "15", "3.3.11"),
        )
        if (paid) TestHost.setPaid(email)
        return email
    }

    private fun signIn(email: String) {
        fill(email, PASSWORD)
        click("Войти")
        waitText("Серверы обновлены")
    }

    @Test
    fun signInIgnoresBlankFieldsShowsServerErrorAndOpensTheServers() {
        click("Войти")
        compose.waitForIdle()
        compose.onNodeWithText("Вход в Nimsy").assertExists()
        fill("demo@nimsy.example", "wrong-password")
        click("Войти")
        waitText("Неверный e-mail или пароль")
        compose.onNodeWithContentDescription("Скрыть сообщение").performClick()
        fill("demo@nimsy.example", "nimsy-demo-2024")
        click("Войти")
        waitText("Серверы обновлены")
        tab("Локации")
        waitText("Нидерланды")
    }

    @Test
    fun registrationNeedsEightCharactersAndRejectsATakenEmail() {
        fill("screen-${UUID.randomUUID()}@example.com", "short")
        click("Зарегистрироваться")
        compose.waitForIdle()
        compose.onNodeWithText("Вход в Nimsy").assertExists()
        fill("demo@nimsy.example", PASSWORD)
        click("Зарегистрироваться")
        waitText("Этот e-mail уже зарегистрирован")
        fill("screen-${UUID.randomUUID()}@example.com", PASSWORD)
        click("Зарегистрироваться")
        waitText("Серверы обновлены")
        waitText("Подписка неактивна")
    }

    @Test
    fun anInstallationWithoutAStoredDeviceChoosesOne() {
        signIn(account())
        SyncMetadataStore(context).deviceId = null
        compose.activityRule.scenario.recreate()
        waitText("Выберите устройство")
        click("Pixel Test")
        waitText("Серверы обновлены")
        compose.onNodeWithText("Подключить").assertExists()
        assertNotNull(SyncMetadataStore(context).deviceId)
    }

    @Test
    fun aLocationIsChosenAndMarkedFavourite() {
        signIn(account(paid = true))
        tab("Локации")
        waitText("Финляндия")
        click("Финляндия")
        waitText("Этот сервер пока недоступен")
        click("Нидерланды")
        tab("Главная")
        waitText("Амстердам")
        compose.onNodeWithContentDescription("Добавить в избранное").performClick()
        compose.onNodeWithContentDescription("Убрать из избранного").assertExists()
        compose.activityRule.scenario.recreate()
        waitText("Амстердам")
        compose.onNodeWithContentDescription("Убрать из избранного").assertExists()
    }

    @Test
    fun connectIsRefusedForAnInactiveSubscription() {
        signIn(account())
        click("Подключить")
        Thread.sleep(3000); png("connect")
        waitText("Подписка неактивна")
        compose.onNodeWithContentDescription("Скрыть сообщение").assertExists()
        compose.onNodeWithText("Отключено").assertExists()
    }

    @Test
    fun splitTunnellingSelectsAnApplication() {
        signIn(account())
        tab("Настройки")
        png("settings")
        click("Раздельное туннелирование")
        Thread.sleep(5000); png("split")
        waitText("Notes")
        compose.onNodeWithText("VPN недоступен").assertExists()
        click("Notes")
        compose.onNodeWithText("Notes").assertIsOn()
        compose.waitUntil(10_000) { "com.example.notes" in VpnManager.includedApplications() }
        compose.onNodeWithText("Поиск приложений").performTextReplacement("нет такого")
        waitText("Приложения не найдены")
    }

    @Test
    fun anotherDeviceIsRemovedAfterConfirmation() {
        signIn(account())
        tab("Аккаунт")
        waitText("Pixel Test")
        compose.onNodeWithContentDescription("Удалить Pixel Test").performClick()
        waitText("Удалить")
        click("Удалить")
        waitText("Pixel Test удалено")
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Pixel Test").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun signOutAsksAndReturnsToSignIn() {
        signIn(account())
        tab("Аккаунт")
        click("Выйти из аккаунта")
        waitText("Выйти из Nimsy?")
        click("Выйти")
        waitText("Вход в Nimsy")
    }

    private companion object {
        const val PASSWORD = "screen-password-1"
    }
}
