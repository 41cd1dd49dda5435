/*
 * Jetpack Compose screens for an account's device list and for removing one device, drawn entirely
 * from state the caller passes in. CompactDevices lays out the list from an AccountDevicesState.
 * It hands each DeviceRow only the DeviceRemovalState that targets that row, plus a flag that
 * locks every delete button while any removal is in flight. DeviceRemovalSheet asks for
 * confirmation, and DeviceRemovalProgress reports a removal's phase; both read the same
 * RemovalPhase values as the rows. No state is kept here, so retry, remove, confirm, close and
 * dismiss are only reported upward through the callbacks.
 */
package com.elremex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elremex.android.R
import com.elremex.android.data.AccountDevice
import com.elremex.android.data.AccountDevicesState
import com.elremex.android.data.DeviceFailure
import com.elremex.android.data.DeviceListPhase
import com.elremex.android.data.DeviceRemovalState
import com.elremex.android.data.RemovalPhase
import com.elremex.android.ui.theme.error
import com.elremex.android.ui.theme.errorDark
import com.elremex.android.ui.theme.outline
import com.elremex.android.ui.theme.primary
import com.elremex.android.ui.theme.surface
import com.elremex.android.ui.theme.textPrimary
import com.elremex.android.ui.theme.textSecondary
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Each block below has its own condition, so several can show at once. For example, a Failed phase
 * with devices still cached shows the error, the retry button and the old list together.
 */
@Composable
fun CompactDevices(
    state: AccountDevicesState,
    onRetry: () -> Unit,
    onRemove: (AccountDevice) -> Unit,
    operation: DeviceRemovalState? = null,
) = Column(
    verticalArrangement = Arrangement.spacedBy(12.dp),
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(stringResource(R.string.devices_title), color = textPrimary, fontSize = 16.sp)
        // The count shows once the list is Ready, even when it is zero, or whenever cached devices
        // exist. It stays hidden only while the first load has nothing to count.
        if (state.phase == DeviceListPhase.Ready || state.devices.isNotEmpty()) {
            Text(state.devices.size.toString(), color = textSecondary, fontSize = 12.sp)
        }
    }
    if (!state.accountScope) {
        Text(stringResource(R.string.devices_scoped), color = textSecondary, fontSize = 12.sp)
    }
    // One bar covers both the first load and a refresh over an existing list. The loading text
    // appears only when there is no list beneath it.
    if (state.phase == DeviceListPhase.Loading || state.refreshing) {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = primary,
            trackColor = outline,
        )
        if (state.devices.isEmpty()) {
            Text(stringResource(R.string.devices_loading), color = textSecondary)
        }
    }
    if (state.phase == DeviceListPhase.Failed) {
        Text(stringResource(R.string.devices_error), color = error)
        TextButton(onClick = onRetry) { ComposableSingletonsDeviceComponents.listRetryLabel(this) }
    }
    // The "no devices" text needs a Ready phase, so an empty list that is still loading or has
    // failed never claims the account has no devices.
    if (state.devices.isEmpty() && state.phase == DeviceListPhase.Ready) {
        Text(stringResource(R.string.devices_empty), color = textPrimary)
        Text(
            stringResource(R.string.devices_empty_detail),
            color = textSecondary,
            fontSize = 12.sp,
        )
    }
    if (state.devices.isNotEmpty()) {
        Surface(
            shape = RoundedCornerShape(22.dp),
            color = surface,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // A divider goes before every row except the first, so there are lines only
                // between rows.
                state.devices.forEachIndexed { index, device ->
                    if (index > 0) HorizontalDivider(color = outline)
                    // A removal belongs to a row only when both id and bindingId match. A row with
                    // the same id but another bindingId gets null and shows its normal status.
                    val deviceRemoval = operation?.takeIf {
                        it.device.id == device.id && it.device.bindingId == device.bindingId
                    }
                    // The blocked flag disables the delete button on every row, not just the
                    // target, while any removal is Sending, Processing or Unknown. With no
                    // operation, null is not in the set, so all buttons stay enabled.
                    DeviceRow(
                        device = device,
                        state = deviceRemoval,
                        blocked = operation?.phase in setOf(
                            RemovalPhase.Sending,
                            RemovalPhase.Processing,
                            RemovalPhase.Unknown,
                        ),
                        onRemove = { onRemove(device) },
                    )
                }
            }
        }
    }
}

/**
 * The order of checks matters. Any platform containing "tv" counts as TV first, so "androidtv"
 * maps to TV rather than phone. The remaining names must match exactly after lowercasing:
 * "Android" is a phone, while "webOS" falls to unknown.
 */
@Composable
private fun platformLabel(platform: String): String = stringResource(
    when {
        platform.contains("tv", ignoreCase = true) -> R.string.devices_platform_tv
        platform.lowercase() in setOf("android", "ios", "phone", "iphone") ->
            R.string.devices_platform_phone
        platform.lowercase() in setOf("windows", "linux", "macos", "desktop", "mac") ->
            R.string.devices_platform_computer
        else -> R.string.devices_platform_unknown
    }
)

@Composable
private fun DeviceRow(
    device: AccountDevice,
    state: DeviceRemovalState?,
    blocked: Boolean,
    onRemove: () -> Unit,
) {
    val platform = platformLabel(device.platform)
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // This repeats platformLabel's rules but has no unknown branch, so phones and unrecognised
        // platforms both get the smartphone icon. The icon has a null content description, so only
        // the label text describes the platform.
        val icon = when {
            device.platform.contains("tv", ignoreCase = true) -> Icons.Outlined.Tv
            device.platform.lowercase() in setOf("windows", "linux", "macos", "desktop", "mac") ->
                Icons.Outlined.Computer
            else -> Icons.Outlined.Smartphone
        }
        Box(
            modifier = Modifier.size(width = 38.dp, height = 42.dp),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, tint = textSecondary) }
        Spacer(Modifier.width(8.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(device.name, color = textPrimary, fontSize = 15.sp, lineHeight = 20.sp)
            // For the current device, the "current" text replaces the platform label on this line.
            Text(
                if (device.current) stringResource(R.string.devices_current) else platform,
                color = textSecondary,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The online dot and the primary colour appear only when no removal targets this
                // row, so removal status text is never shown as "online".
                if (device.online == true && state == null) {
                    Box(Modifier.size(5.dp).background(primary, CircleShape))
                    Spacer(Modifier.width(5.dp))
                }
                // The result is remembered per lastSeenAt, so parsing reruns only when the
                // timestamp changes. A null or non-ISO-8601 value makes Instant.parse throw;
                // runCatching turns that into null, which selects the "activity unknown" text. The
                // output always uses a fixed dd.MM.yyyy HH:mm pattern in the device's time zone.
                val lastSeen = remember(device.lastSeenAt) {
                    runCatching {
                        DateTimeFormatter
                            .ofPattern("dd.MM.yyyy HH:mm", Locale.forLanguageTag("ru-RU"))
                            .withZone(ZoneId.systemDefault())
                            .format(Instant.parse(device.lastSeenAt))
                    }.getOrNull()
                }
                // Priority runs from removal phase, to online, to last seen, to unknown. Completed
                // and Failed phases have no branch here, so those rows fall through to their
                // online or last-seen text.
                Text(
                    when {
                        state?.phase == RemovalPhase.Sending -> stringResource(R.string.devices_deleting)
                        state?.phase == RemovalPhase.Processing -> stringResource(R.string.devices_processing)
                        state?.phase == RemovalPhase.Unknown -> stringResource(R.string.devices_unknown)
                        state?.phase == RemovalPhase.Changed -> stringResource(R.string.devices_changed)
                        device.online == true -> stringResource(R.string.devices_online)
                        lastSeen != null -> stringResource(R.string.devices_last_seen, lastSeen)
                        else -> stringResource(R.string.devices_activity_unknown)
                    },
                    color = if (device.online == true && state == null) primary else textSecondary,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                )
            }
            // A null byte count shows the "missing" placeholder with no hint. When both stale and
            // incomplete are true, only the stale hint shows, because it is checked first.
            val traffic = device.trafficBytes
            val trafficValue = if (traffic == null) stringResource(R.string.devices_traffic_missing)
            else formatBytes(traffic)
            val trafficHint = when {
                traffic == null -> ""
                device.trafficStale -> stringResource(R.string.devices_traffic_stale)
                !device.trafficComplete -> stringResource(R.string.devices_traffic_partial)
                else -> ""
            }
            // Only the value is drawn in the primary colour; the label and hint use secondary. The
            // three parts are joined with nothing between them, so any spacing must come from the
            // string resources.
            Text(
                text = buildAnnotatedString {
                    append(stringResource(R.string.devices_traffic))
                    withStyle(SpanStyle(color = textPrimary)) { append(trafficValue) }
                    append(trafficHint)
                },
                color = textSecondary,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
        }
        // The button keeps a 48dp touch target around a 19dp icon. Its content description
        // includes the device name, so each row's button can be told apart.
        IconButton(
            onClick = onRemove,
            modifier = Modifier.size(48.dp),
            enabled = !blocked,
        ) {
            Icon(
                Icons.Outlined.DeleteOutline,
                stringResource(R.string.devices_delete_label, device.name),
                modifier = Modifier.size(19.dp),
                tint = textSecondary,
            )
        }
    }
}

/**
 * Processing, Unknown, Changed and Completed each have their own message. Any other phase takes
 * its text from the failure: Forbidden and InvalidRequest get specific messages, and every other
 * failure, including null, gets the generic one.
 */
@Composable
fun DeviceRemovalProgress(
    state: DeviceRemovalState,
    onRetry: () -> Unit,
    onClose: () -> Unit,
) = Column(
    modifier = Modifier.fillMaxWidth()
        .background(surface, RoundedCornerShape(22.dp))
        .padding(18.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
) {
    val message = when (state.phase) {
        RemovalPhase.Processing -> stringResource(R.string.devices_processing)
        RemovalPhase.Unknown -> stringResource(R.string.devices_unknown)
        RemovalPhase.Changed -> stringResource(R.string.devices_changed)
        RemovalPhase.Completed -> stringResource(R.string.devices_removed, state.device.name)
        else -> when (state.failure) {
            DeviceFailure.Forbidden -> stringResource(R.string.devices_delete_forbidden)
            DeviceFailure.InvalidRequest -> stringResource(R.string.devices_delete_invalid)
            else -> stringResource(R.string.devices_delete_failed)
        }
    }
    // The Completed message already includes the device name, so the separate name line is left
    // out there.
    if (state.phase != RemovalPhase.Completed) {
        Text(state.device.name, color = textPrimary, fontSize = 15.sp)
    }
    Text(
        message,
        color = if (state.phase == RemovalPhase.Failed) error else textSecondary,
        fontSize = 13.sp,
    )
    // While Processing or Unknown, only a progress bar shows and there is no close button. Every
    // other phase shows the action row instead.
    if (state.phase == RemovalPhase.Processing || state.phase == RemovalPhase.Unknown) {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = primary,
            trackColor = outline,
        )
    } else Row(verticalAlignment = Alignment.Top) {
        // Retry is offered only for Failed with a failure other than Forbidden or InvalidRequest,
        // so a Failed state with a null failure still gets retry. Close is always present in this
        // branch.
        if (
            state.phase == RemovalPhase.Failed &&
            state.failure !in setOf(DeviceFailure.Forbidden, DeviceFailure.InvalidRequest)
        ) TextButton(onClick = onRetry) { ComposableSingletonsDeviceComponents.removalRetryLabel(this) }
        TextButton(onClick = onClose) { ComposableSingletonsDeviceComponents.closeLabel(this) }
    }
}

/**
 * While sending, dismissal is blocked three times. onDismissRequest ignores the request, the sheet
 * state refuses to hide, and !sending is also passed to the sheet properties. The sheet therefore
 * stays open until the caller clears sending.
 */
@Composable
fun DeviceRemovalSheet(
    device: AccountDevice,
    supported: Boolean,
    sending: Boolean = false,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val blockHide by rememberUpdatedState(sending)
    // skipPartiallyExpanded makes the sheet open and close fully expanded, with no half-height
    // stop.
    val state = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden || !blockHide },
    )
    ModalBottomSheet(
        onDismissRequest = {
            if (!sending) {
                onDismiss()
            }
        },
        sheetState = state,
        containerColor = surface,
        properties = ModalBottomSheetProperties(!sending),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(
                    if (device.current) R.string.devices_delete_current_title
                    else R.string.devices_delete_title
                ),
                color = textPrimary,
                fontSize = 22.sp,
            )
            Text(
                "${device.name} · ${platformLabel(device.platform)}",
                color = textPrimary,
                fontSize = 15.sp,
            )
            Text(
                stringResource(
                    if (device.current) R.string.devices_delete_current_detail
                    else R.string.devices_delete_detail,
                    device.name,
                ),
                color = textSecondary,
                fontSize = 14.sp,
            )
            // When removal is unsupported, this note explains it and the confirm button below is
            // disabled, but cancel still works.
            if (!supported) Text(
                stringResource(R.string.devices_unsupported),
                color = textSecondary,
                fontSize = 12.sp,
            )
            // Confirm needs both supported and not sending, which also prevents a second tap from
            // sending the request twice. It uses the error colours to mark a destructive action.
            Button(
                onClick = onConfirm,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = supported && !sending,
                colors = ButtonDefaults.buttonColors(
                    containerColor = error,
                    contentColor = errorDark,
                ),
            ) {
                // The sending label takes priority over the current and ordinary labels, so the
                // disabled button shows that the removal is under way.
                Text(
                    stringResource(
                        if (sending) R.string.devices_deleting
                        else if (device.current) R.string.devices_delete_current
                        else R.string.devices_delete
                    )
                )
            }
            // Cancel is disabled while sending, matching the dismiss guard above, so no path
            // closes the sheet mid-request.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = !sending,
            ) { ComposableSingletonsDeviceComponents.cancelLabel(this) }
        }
    }
}
