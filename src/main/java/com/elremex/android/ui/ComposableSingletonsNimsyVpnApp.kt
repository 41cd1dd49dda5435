/*
 * Holds fixed composable lambdas for the app shell's list headings, notes, dialog texts, button
 * labels and icons. Unlike the resource-backed slots elsewhere in this package, its text is
 * written as literal strings, so it does not change with the device locale. The LazyItemScope
 * lambdas serve as lazy list item content, the RowScope ones as button content, and the plain ones
 * as dialog or field slots.
 */
package com.elremex.android.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elremex.android.ui.theme.textSecondary

/** Composable content slots used by the app shell. */
internal object ComposableSingletonsNimsyVpnApp {

    val headingChoose: @Composable LazyItemScope.() -> Unit =
        @Composable { Heading("Выберите устройство") }

    val noteFinishInstall: @Composable LazyItemScope.() -> Unit =
        @Composable { Note("Закрепите эту установку за устройством вашего аккаунта.") }

    /**
     * This is the title of an exit confirmation, and disconnectedText is its body, which says the
     * VPN will disconnect and the next connection requires signing in again.
     */
    val exitTitle: @Composable () -> Unit =
        @Composable { Text("Выйти из Nimsy?") }

    val disconnectedText: @Composable () -> Unit =
        @Composable { Text("VPN отключится. Для следующего подключения потребуется вход в аккаунт.") }

    val exitLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Выйти") }

    val cancelLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Отмена") }

    val noteAvailable: @Composable LazyItemScope.() -> Unit =
        @Composable { Note("Доступные страны") }

    val noteSelectCountry: @Composable LazyItemScope.() -> Unit =
        @Composable { Note("Выберите страну. При активном VPN подключение переключится на выбранный сервер.") }

    val exitAccountLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Выйти из аккаунта") }

    val headingSettings: @Composable LazyItemScope.() -> Unit =
        @Composable { Heading("Настройки") }

    val noteConnection: @Composable LazyItemScope.() -> Unit =
        @Composable { Note("Подключение") }

    val noteSupport: @Composable LazyItemScope.() -> Unit =
        @Composable { Note("Помощь и поддержка будут доступны позднее.") }

    /**
     * Renders nothing, so the pull-to-refresh box draws no indicator of its own.
     */
    val emptyRefreshIndicator: @Composable BoxScope.() -> Unit =
        @Composable {  }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts. Its contentDescription is null, so
     * accessibility services announce only the following text. The 8 dp spacer separates the icon
     * from the text.
     */
    val settingsTitleWithIcon: @Composable RowScope.() -> Unit =
        @Composable { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text("Настройки") }

    val headingSeparateTunnel: @Composable LazyItemScope.() -> Unit =
        @Composable { Heading("Раздельное туннелирование") }

    val noteMarkApps: @Composable LazyItemScope.() -> Unit =
        @Composable { Note("Отметьте приложения для VPN. Остальные будут работать напрямую.") }

    val progressBar: @Composable LazyItemScope.() -> Unit =
        @Composable { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }

    /**
     * The Text is styled directly with textSecondary at 14 sp and 14 dp top padding. It is
     * followed by a Note saying these apps always bypass the VPN.
     */
    val vpnUnavailable: @Composable LazyItemScope.() -> Unit =
        @Composable { Text("VPN недоступен", Modifier.padding(top = 14.dp), color = textSecondary, fontSize = 14.sp)
                        Note("Эти приложения всегда работают напрямую.") }

    val noteAppsNotFound: @Composable LazyItemScope.() -> Unit =
        @Composable { Note("Приложения не найдены") }

    /**
     * The icon has a null content description, so it is treated as decorative, which suits a
     * search field's icon slot.
     */
    val searchIcon: @Composable () -> Unit =
        @Composable { Icon(Icons.Outlined.Search, null) }
}
