/*
 * The app shell: the checking state, sign-in, the device choice and the four main screens with
 * their bottom bar, all drawn from NimsyAppState. The state's message shows over every screen.
 * The small rows and labels the other ui files call (ActionRow, ApplicationRow, Flag, Signal,
 * Heading, Note, formatBytes) live at the end of this file.
 */
package com.elremex.android.ui

import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.CallSplit
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.AddBox
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elremex.android.AccountDevicesManager
import com.elremex.android.NimsyAppState
import com.elremex.android.R
import com.elremex.android.VpnDiagnostics
import com.elremex.android.data.RemovalPhase
import com.elremex.android.data.formatTrafficBytes
import com.elremex.android.model.InstalledApplication
import com.elremex.android.model.VpnProfile
import com.elremex.android.model.isReady
import com.elremex.android.ui.theme.FavoriteYellow
import com.elremex.android.ui.theme.error
import com.elremex.android.ui.theme.errorDark
import com.elremex.android.ui.theme.outline
import com.elremex.android.ui.theme.primary
import com.elremex.android.ui.theme.surface
import com.elremex.android.ui.theme.textPrimary
import com.elremex.android.ui.theme.textSecondary
import kotlinx.coroutines.delay
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Picks exactly one screen, checking the conditions in order. While authChecking is set, the
 * checking screen wins even if the user is already authenticated. The device choice is reached
 * only once authentication is settled, and the main screens only when no device selection is
 * pending. The three callbacks are passed down unchanged, so their work happens outside this tree.
 */
@Composable
fun NimsyVpnApp(
    appState: NimsyAppState,
    onToggle: () -> Unit,
    onAddTile: () -> Unit,
    onGoogleSignIn: () -> Unit,
) {
    // A removal of this device signs out elsewhere; the notice is handed to the state wherever the
    // user is.
    val notice = AccountDevicesManager.sessionNotice
    // The effect is keyed on the notice value, so it restarts only when that value changes;
    // rereading the same notice on later recompositions does not consume it again. A null notice
    // does nothing.
    LaunchedEffect(notice) { if (notice != null) appState.consumeDeviceSessionNotice() }
    Column(Modifier.fillMaxSize()) {
        // The banner appears only while a message is set. Dismissing it calls clearMessage through
        // a bound reference to the same state object.
        appState.message?.let { MessageBanner(it, appState::clearMessage) }
        // The weight gives the screens all the height left after the banner, so the banner pushes
        // the content down instead of covering it.
        Box(Modifier.weight(1f)) {
            when {
                appState.authChecking -> CheckingScreen()
                !appState.authenticated -> SignInScreen(appState, onGoogleSignIn)
                appState.deviceSelectionRequired -> DeviceChoiceScreen(appState)
                else -> MainScreens(appState, onToggle, onAddTile)
            }
        }
    }
}

@Composable
private fun MessageBanner(text: String, onDismiss: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(errorDark).padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text takes the free width and wraps, which keeps the close button on screen
        // however long the message is.
        Text(text, Modifier.weight(1f), color = error, fontSize = 14.sp)
        IconButton(onClick = onDismiss) { Icon(Icons.Outlined.Close, "Скрыть сообщение", tint = error) }
    }
}

/**
 * Shown while the state is still checking authentication. It has no inputs, so nothing can be
 * started until one of the other branches takes over.
 */
@Composable
private fun CheckingScreen() {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.ic_nimsy_wing), "Nimsy", Modifier.size(96.dp))
        Spacer(Modifier.height(24.dp))
        CircularProgressIndicator(color = primary)
    }
}

/**
 * Email and password are held with rememberSaveable, so typed text survives activity recreation.
 * No check is made here: the minimum-length hint is only supporting text, and both buttons pass
 * the raw values to the state.
 */
@Composable
private fun SignInScreen(state: NimsyAppState, onGoogleSignIn: () -> Unit) {
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // This one flag disables every field and button while an auth request is busy, so a second
    // sign-in, registration or Google attempt cannot start during one in flight.
    val enabled = !state.authBusy
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        Image(painterResource(R.drawable.ic_nimsy_wing), null, Modifier.size(72.dp))
        Text("Вход в Nimsy", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Электронная почта") },
            singleLine = true,
            enabled = enabled,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Пароль") },
            supportingText = { Text("Для регистрации — не меньше 8 символов") },
            singleLine = true,
            enabled = enabled,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        if (state.authBusy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = primary, trackColor = outline)
        Button(
            onClick = { state.signInWithEmail(email, password) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = enabled,
        ) { Text("Войти") }
        OutlinedButton(
            onClick = { state.registerWithEmail(email, password) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = enabled,
        ) { Text("Зарегистрироваться") }
        // The Google button only fires the callback handed in from the caller. It reads no field
        // values, but it is still disabled while authBusy.
        OutlinedButton(
            onClick = onGoogleSignIn,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = enabled,
        ) {
            Image(painterResource(R.drawable.ic_google), null, Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            Text("Войти через Google")
        }
    }
}

/**
 * The row content object is remembered on the device list and the state. It is rebuilt only when
 * either instance changes, not on every recomposition.
 */
@Composable
private fun DeviceChoiceScreen(state: NimsyAppState) {
    val devices = state.availableDevices
    val content = remember(devices, state) { DeviceItemContent(devices, state) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(content = ComposableSingletonsNimsyVpnApp.headingChoose)
        item(content = ComposableSingletonsNimsyVpnApp.noteFinishInstall)
        // The count, key and content-type functions must all read the same devices instance,
        // because they look items up by index. Keys are device ids, and a LazyColumn rejects
        // duplicate keys, so each id must appear only once.
        items(
            count = devices.size,
            key = ItemKeyAt({ it.id }, devices),
            contentType = ItemContentTypeAt(NullItemContentType, devices),
        ) { with(content) { invoke(it) } }
    }
}

/**
 * Both the selected tab and the split-tunnelling flag survive recreation. Tapping any tab, even
 * the current one, clears the flag. So after leaving Settings, returning to it shows the settings
 * list rather than the app picker.
 */
@Composable
private fun MainScreens(state: NimsyAppState, onToggle: () -> Unit, onAddTile: () -> Unit) {
    var screen by rememberSaveable { mutableStateOf(MainScreen.Home) }
    var splitTunnelling by rememberSaveable { mutableStateOf(false) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                // The order of the enum entries sets the order of the tabs in the bar.
                MainScreen.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = screen == entry,
                        onClick = { screen = entry; splitTunnelling = false },
                        icon = { Icon(painterResource(entry.icon), null, Modifier.size(24.dp)) },
                        label = { Text(entry.title) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            when (screen) {
                MainScreen.Home -> HomeScreen(state, onToggle)
                MainScreen.Locations -> LocationsScreen(state)
                MainScreen.Account -> AccountScreen(state)
                // The split-tunnelling flag is read only in this branch. The sub-screen's back
                // action and the settings row are the only two places, besides the tab bar, that
                // change it.
                MainScreen.Settings ->
                    if (splitTunnelling) SplitTunnellingScreen(state) { splitTunnelling = false }
                    else SettingsScreen(state, onAddTile) { splitTunnelling = true }
            }
        }
    }
}

/**
 * Pull-to-refresh calls refreshServers. Its spinner is driven only by syncInProgress, so the
 * indicator stays up for as long as the state reports a sync, whoever started it.
 */
@Composable
private fun HomeScreen(state: NimsyAppState, onToggle: () -> Unit) {
    val status = state.status
    PullToRefreshBox(
        isRefreshing = state.syncInProgress,
        onRefresh = state::refreshServers,
        modifier = Modifier.fillMaxSize(),
        indicator = ComposableSingletonsNimsyVpnApp.emptyRefreshIndicator,
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Heading("Nimsy")
            Card {
                // The title is chosen in priority order. A connected status shows the connected
                // string. A status that is active but not yet connected shows the connecting
                // label. Anything else shows the disconnected string.
                Text(
                    when {
                        status.connected -> stringResource(R.string.vpn_connected)
                        status.active -> "Подключение…"
                        else -> stringResource(R.string.vpn_disconnected)
                    },
                    color = if (status.connected) primary else textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The timer appears only when the status is connected and has a start time. An
                // active but not yet connected status shows no clock.
                status.connectedAtElapsedMillis?.takeIf { status.connected }?.let { ConnectedTime(it) }
                // The traffic counters show whenever the status is active, so they appear already
                // while the connection is being made.
                if (status.active) {
                    Text(
                        "Получено ${formatBytes(status.rxBytes)} · отправлено ${formatBytes(status.txBytes)}",
                        color = textSecondary,
                        fontSize = 13.sp,
                    )
                }
                status.connectionError?.let { Text(it, color = error, fontSize = 13.sp) }
                // The toggle is disabled while the state is busy. Its label follows active, not
                // connected, so during connecting it already offers to disconnect.
                Button(
                    onClick = onToggle,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    enabled = !state.busy,
                ) { Text(if (status.active) "Отключить" else "Подключить") }
            }
            state.selectedProfile?.let { profile ->
                val favorite = profile.id in state.favoriteProfileIds
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(surface).padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Flag(profile.flag)
                    Spacer(Modifier.width(13.dp))
                    Column(Modifier.weight(1f)) {
                        Text(profile.country, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Text(profile.city, color = textSecondary, fontSize = 12.sp)
                    }
                    IconButton(onClick = { state.toggleFavorite(profile.id) }) {
                        Icon(
                            if (favorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
                            if (favorite) "Убрать из избранного" else "Добавить в избранное",
                            tint = if (favorite) FavoriteYellow else textSecondary,
                        )
                    }
                }
            }
            Card { SubscriptionText(state) }
            Card {
                Text("Трафик", color = textPrimary, fontSize = 16.sp)
                // With an unlimited subscription only the used amount is shown. Otherwise the used
                // amount, the limit and the remaining amount are shown as three separate state
                // values, which this code does not reconcile.
                if (state.subscriptionUnlimited) {
                    Text("Использовано ${formatBytes(state.traffic30dBytes)} · без ограничений", color = textSecondary, fontSize = 13.sp)
                } else {
                    Text(
                        "Использовано ${formatBytes(state.traffic30dBytes)} из ${formatBytes(state.trafficLimitBytes)}",
                        color = textSecondary,
                        fontSize = 13.sp,
                    )
                    Text("Осталось ${formatBytes(state.trafficRemainingBytes)}", color = textSecondary, fontSize = 13.sp)
                }
                Text("Это устройство: ${formatBytes(state.deviceTrafficBytes)}", color = textSecondary, fontSize = 13.sp)
            }
            Note(state.lastSyncMessage)
        }
    }
}

@Composable
private fun ConnectedTime(connectedAt: Long) {
    // The clock uses elapsedRealtime, the same monotonic base as connectedAtElapsedMillis. Changes
    // to the wall clock therefore do not move the counter.
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // The loop ticks once a second. It is cancelled at its delay when the composable leaves
    // composition or when connectedAt changes, and a changed start time starts a fresh loop.
    LaunchedEffect(connectedAt) {
        while (true) {
            now = SystemClock.elapsedRealtime()
            delay(1_000L)
        }
    }
    // The result is floored at zero in case the start time is ahead of the clock. Example: a
    // difference of 3,725,400 ms gives 3725 s, shown as 01:02:05 (3725/3600 = 1, 3725/60 % 60 = 2,
    // 3725 % 60 = 5). Hours do not wrap, so 100 hours shows as 100:00:00.
    val seconds = ((now - connectedAt) / 1_000L).coerceAtLeast(0L)
    Text(
        "%02d:%02d:%02d".format(seconds / 3_600, seconds / 60 % 60, seconds % 60),
        color = textSecondary,
        fontSize = 14.sp,
    )
}

/**
 * This is shared by the home and account screens, so both show the same active/inactive line,
 * plan, expiry, days left and device count.
 */
@Composable
private fun SubscriptionText(state: NimsyAppState) {
    Text(
        if (state.subscriptionUsable) "Подписка активна" else "Подписка неактивна",
        color = if (state.subscriptionUsable) primary else error,
        fontSize = 16.sp,
    )
    // If the first ten characters of the raw value parse as an ISO yyyy-MM-dd date, it is shown as
    // day.month.year. A value that is too short or in another format falls back to the raw string
    // unchanged. A null value becomes the dash below.
    val expires = state.accountExpiresAt?.let { raw ->
        runCatching { LocalDate.parse(raw.take(10)).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) }.getOrDefault(raw)
    }
    // Every missing field is replaced by a dash, so the formatted string always receives three
    // arguments.
    Text(
        stringResource(
            R.string.home_subscription_details,
            state.subscriptionPlanName ?: "—",
            expires ?: "—",
            state.subscriptionDaysRemaining?.toString() ?: "—",
        ),
        color = textSecondary,
        fontSize = 13.sp,
    )
    // The count comes from state.devices, which is a different property from the accountDevices
    // list that the account screen shows.
    Text(
        stringResource(R.string.home_subscription_devices, state.devices.size.toString()),
        color = textSecondary,
        fontSize = 13.sp,
    )
}

@Composable
private fun LocationsScreen(state: NimsyAppState) {
    val favorites = state.favoriteProfileIds
    // One row per country: a favourite server of that country if there is one, else a ready one.
    val countries = remember(state.profiles, favorites) {
        // Profiles are grouped on the country code, or the country name when the code is blank, in
        // lowercase, so "DE" and "de" form one row. groupBy keeps first-appearance order and the
        // descending Boolean sort is stable. Favourite countries therefore move to the top while
        // both parts keep the profile order.
        state.profiles
            .groupBy { it.countryCode.ifBlank { it.country }.lowercase() }
            .values
            .map { group -> group.firstOrNull { it.id in favorites } ?: group.firstOrNull { it.isReady } ?: group.first() }
            .sortedByDescending { it.id in favorites }
    }
    // Picking a location reconnects only when selectLocation returns true and the VPN is active.
    // While disconnected it just changes the selection. The lambda is remembered per state, so the
    // row content below is not rebuilt on each recomposition.
    val onSelected: (VpnProfile) -> Unit = remember(state) {
        { profile -> if (state.selectLocation(profile) && state.status.active) state.connectSelected() }
    }
    val content = remember(countries, state, onSelected) { LocationsItemContent(countries, state, onSelected) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(content = ComposableSingletonsNimsyVpnApp.noteAvailable)
        item(content = ComposableSingletonsNimsyVpnApp.noteSelectCountry)
        // The key uses the same expression as the grouping, and each group yields exactly one row,
        // so keys stay unique. If the two expressions ever differ, duplicate keys become possible.
        items(
            count = countries.size,
            key = LocationsItemsKey({ it.countryCode.ifBlank { it.country }.lowercase() }, countries),
            contentType = LocationsItemsContentType(LocationsItemsNullContentType, countries),
        ) { with(content) { invoke(it) } }
    }
}

/**
 * The exit dialog flag uses plain remember, so the dialog closes if the activity is recreated. The
 * removal phase decides the view. Confirmation and Sending show the sheet, every other phase shows
 * the inline progress card, and the two conditions exclude each other.
 */
@Composable
private fun AccountScreen(state: NimsyAppState) {
    var confirmExit by remember { mutableStateOf(false) }
    val devices = state.accountDevices
    val removal = state.deviceRemoval
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Heading("Аккаунт")
        Card {
            Text(state.accountEmail, color = textPrimary, fontSize = 16.sp)
            SubscriptionText(state)
        }
        // The retry and remove callbacks are small reference objects remembered per state, so
        // CompactDevices gets the same instances across recompositions.
        CompactDevices(
            state = devices,
            onRetry = remember(state) { AccountRefreshReference(state) },
            onRemove = remember(state) { AccountDeviceRemovalReference(state) },
            operation = removal,
        )
        // Retry in the progress card uses the same submit reference as the sheet's confirm button,
        // so a failed or unclear removal is resubmitted the same way it was first sent.
        if (removal != null && removal.phase != RemovalPhase.Confirmation && removal.phase != RemovalPhase.Sending) {
            DeviceRemovalProgress(
                state = removal,
                onRetry = remember(state) { AccountSubmitRemovalReference(state) },
                onClose = remember(state) { AccountDismissRemovalReference(state) },
            )
        }
        // This button only opens the dialog. Logging out happens only in the dialog's confirm
        // action.
        OutlinedButton(
            onClick = { confirmExit = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            content = ComposableSingletonsNimsyVpnApp.exitAccountLabel,
        )
    }
    // The sheet is placed outside the scrolling column, so it draws over the account content. It
    // is marked as sending during the Sending phase, and its supported flag comes from the device
    // list's managementSupported.
    if (removal != null && (removal.phase == RemovalPhase.Confirmation || removal.phase == RemovalPhase.Sending)) {
        DeviceRemovalSheet(
            device = removal.device,
            supported = devices.managementSupported,
            sending = removal.phase == RemovalPhase.Sending,
            onConfirm = remember(state) { AccountSubmitRemovalReference(state) },
            onDismiss = state::cancelDeviceRemoval,
        )
    }
    // Both dialog buttons close the dialog first, but only the confirm button calls logout.
    // Dismissing from outside behaves like cancel.
    if (confirmExit) {
        AlertDialog(
            onDismissRequest = { confirmExit = false },
            title = ComposableSingletonsNimsyVpnApp.exitTitle,
            text = ComposableSingletonsNimsyVpnApp.disconnectedText,
            confirmButton = {
                TextButton(
                    onClick = { confirmExit = false; state.logout() },
                    content = ComposableSingletonsNimsyVpnApp.exitLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmExit = false }, content = ComposableSingletonsNimsyVpnApp.cancelLabel)
            },
        )
    }
}

@Composable
private fun SettingsScreen(state: NimsyAppState, onAddTile: () -> Unit, onSplitTunnelling: () -> Unit) {
    val onAutoStart = remember(state) { AutoStartUpdater(state) }
    // The consent is not Compose state, so the card is fed a copy that follows each saved choice.
    var diagnostics by remember { mutableStateOf(VpnDiagnostics.consent) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(content = ComposableSingletonsNimsyVpnApp.headingSettings)
        item(content = ComposableSingletonsNimsyVpnApp.noteConnection)
        // The auto-start switch goes through a remembered updater object, while the next two
        // switches assign the state properties directly.
        item { SwitchRow("Подключаться при запуске", state.autoStart, onAutoStart) }
        item { SwitchRow("Выбирать лучший сервер", state.autoBestServer) { state.autoBestServer = it } }
        item { SwitchRow("Уведомления", state.notifications) { state.notifications = it } }
        // The quick-settings tile row is offered only until the status reports the tile as added.
        if (!state.status.tileAdded) {
            item {
                ActionRow(Icons.Outlined.AddBox, "Плитка быстрых настроек", "Включайте VPN из шторки уведомлений", onAddTile)
            }
        }
        item {
            ActionRow(Icons.AutoMirrored.Outlined.CallSplit, "Раздельное туннелирование", "Выберите приложения для VPN", onSplitTunnelling)
        }
        item {
            // setConsent returns whether the choice was saved. The local copy changes only on
            // success, so a failed save leaves the switch where it was. Because it uses plain
            // remember, the consent is read again from VpnDiagnostics each time the settings
            // screen enters composition.
            DiagnosticsConsentCard(diagnostics) { enabled ->
                VpnDiagnostics.setConsent(enabled).also { saved -> if (saved) diagnostics = enabled }
            }
        }
        item(content = ComposableSingletonsNimsyVpnApp.noteSupport)
    }
}

/**
 * The back handler returns to the settings list instead of leaving the activity. The applications
 * are loaded once each time this screen enters composition.
 */
@Composable
private fun SplitTunnellingScreen(state: NimsyAppState, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    LaunchedEffect(Unit) { state.loadApplications() }
    var query by rememberSaveable { mutableStateOf("") }
    // The filter matches the trimmed query anywhere in the label, ignoring case, so an empty or
    // blank query matches every application. The matches are then split on blockedFromVpn into two
    // disjoint lists.
    val matching = state.applications.filter { it.label.contains(query.trim(), ignoreCase = true) }
    val selectable = matching.filterNot { it.blockedFromVpn }
    val blocked = matching.filter { it.blockedFromVpn }
    val selectableRow = remember(selectable, state) { ApplicationsItemRow(selectable, state) }
    // Blocked rows get a row builder with no selection callback, since their checkbox is disabled
    // anyway.
    val blockedRow = remember(blocked) { ApplicationsItemRowNoSelection(blocked) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { TextButton(onClick = onBack, content = ComposableSingletonsNimsyVpnApp.settingsTitleWithIcon) }
        item(content = ComposableSingletonsNimsyVpnApp.headingSeparateTunnel)
        item(content = ComposableSingletonsNimsyVpnApp.noteMarkApps)
        item {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Поиск приложений") },
                leadingIcon = ComposableSingletonsNimsyVpnApp.searchIcon,
                singleLine = true,
            )
        }
        if (state.applicationsLoading) item(content = ComposableSingletonsNimsyVpnApp.progressBar)
        // Both lists use the package name as the key. Each application lands in only one of them,
        // so keys do not clash across the two blocks unless the source list itself repeats a
        // package.
        items(
            count = selectable.size,
            key = ApplicationsItemsKey({ it.packageName }, selectable),
            contentType = ApplicationsItemsContentType(ApplicationsItemsNullContentType, selectable),
        ) { with(selectableRow) { invoke(it) } }
        if (blocked.isNotEmpty()) {
            item(content = ComposableSingletonsNimsyVpnApp.vpnUnavailable)
            items(
                count = blocked.size,
                key = BlockedApplicationsItemsKey({ it.packageName }, blocked),
                contentType = BlockedApplicationsItemsContentType(BlockedApplicationsItemsNullContentType, blocked),
            ) { with(blockedRow) { invoke(it) } }
        }
        // The not-found note appears only after loading ends with nothing matched, which also
        // covers having no applications at all.
        if (matching.isEmpty() && !state.applicationsLoading) item(content = ComposableSingletonsNimsyVpnApp.noteAppsNotFound)
    }
}

/**
 * This is a shared rounded container for the home and account screens. Children are spaced 8 dp
 * apart.
 */
@Composable
private fun Card(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(surface).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row carries the toggle and the Switch has no handler of its own. Taps anywhere on
    // the row and accessibility actions therefore reach onChange through one path, announced as a
    // single switch.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(surface)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = textPrimary, fontSize = 15.sp)
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** A tappable row with an icon, a title, an optional subtitle and a chevron. */
@Composable
fun ActionRow(icon: ImageVector, title: String, subtitle: String?, onClick: () -> Unit) {
    // Clipping comes before the background and the click handler, so the ripple is rounded too.
    // Padding comes after the click handler, so the padded area is also tappable.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(surface).clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = textSecondary)
        Spacer(Modifier.width(13.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            subtitle?.let { Text(it, color = textSecondary, fontSize = 12.sp) }
        }
        Icon(Icons.Outlined.ChevronRight, null, tint = textSecondary)
    }
}

/** One installed application with its icon and a check; the check is off and fixed for blocked apps. */
@Composable
fun ApplicationRow(application: InstalledApplication, onSelected: (Boolean) -> Unit) {
    // Decoding is remembered on the icon array instance. Bytes that do not decode give null, and
    // the grey box below is drawn in place of the image.
    val icon = remember(application.iconPng) {
        BitmapFactory.decodeByteArray(application.iconPng, 0, application.iconPng.size)?.asImageBitmap()
    }
    // A blocked application always shows unchecked, whatever its selected flag says.
    val checked = application.selected && !application.blockedFromVpn
    // The toggle is disabled for blocked applications, so onSelected never fires for them.
    Row(
        Modifier.fillMaxWidth()
            .toggleable(value = checked, enabled = !application.blockedFromVpn, role = Role.Checkbox, onValueChange = onSelected)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Image(icon, null, Modifier.size(36.dp))
        else Box(Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).background(outline))
        Spacer(Modifier.width(13.dp))
        Text(application.label, Modifier.weight(1f), color = if (application.blockedFromVpn) textSecondary else textPrimary, fontSize = 15.sp)
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            enabled = !application.blockedFromVpn,
            colors = CheckboxDefaults.colors(checkedColor = primary),
        )
    }
}

/** The server's flag text (an emoji) at a fixed size. */
@Composable
fun Flag(flag: String) {
    Box(Modifier.size(34.dp), contentAlignment = Alignment.Center) { Text(flag, fontSize = 24.sp) }
}

/** Three bars, as many lit as the level (0-3); nothing when the level is unknown. */
@Composable
fun Signal(level: Int?) {
    // A null level draws nothing. Bars are 8, 12 and 16 dp tall, and each is lit when its number
    // is at most the level. Example: level 2 lights the first two bars. A level of 0 or below
    // lights none, and any level above 3 lights all three.
    if (level == null) return
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        for (bar in 1..3) {
            Box(Modifier.width(4.dp).height((4 + bar * 4).dp).clip(RoundedCornerShape(1.dp)).background(if (bar <= level) primary else outline))
        }
    }
}

@Composable
fun Heading(text: String) {
    Text(text, color = textPrimary, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
}

@Composable
fun Note(text: String) {
    Text(text, color = textSecondary, fontSize = 13.sp)
}

/**
 * This is composable only because it reads the traffic unit names from a string array resource. It
 * can therefore be called only during composition, and it passes those names to formatTrafficBytes
 * along with the byte count.
 */
@Composable
fun formatBytes(bytes: Long): String = formatTrafficBytes(bytes, stringArrayResource(R.array.traffic_units).toList())
