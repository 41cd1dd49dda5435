/*
 * Draws one row of a lazy list of VPN locations. Its composable invoke operator on LazyItemScope
 * serves as the item content of a lazy list's items(count) builder. Each call
 * reads the profile at the index, compares it with the state's selected profile and sends taps to
 * onSelected.
 */
package com.elremex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elremex.android.NimsyAppState
import com.elremex.android.model.VpnProfile
import com.elremex.android.ui.theme.primary
import com.elremex.android.ui.theme.surface
import com.elremex.android.ui.theme.textPrimary
import com.elremex.android.ui.theme.textSecondary

/**
 * items must be the same list whose size was given as the item count, because invoke indexes it
 * directly and an out-of-range index throws.
 */
internal class LocationsItemContent(
    private val items: List<VpnProfile>,
    private val state: NimsyAppState,
    private val onSelected: (VpnProfile) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // A location counts as selected when both country code and country name match the selected profile.
        val profile = items[index]; val isSelected = state.selectedProfile?.countryCode == profile.countryCode && state.selectedProfile?.country == profile.country
        // clip comes before background and clickable, so the fill and ripple take the 22dp rounded
        // shape. padding comes last, so the padded area is tappable too. The click lambda is
        // remembered per onSelected and profile and is rebuilt only when one of them changes.
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(surface).clickable(onClick = remember(onSelected, profile) { LocationSelectionAction(onSelected, profile) }).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column the leftover width, which keeps the signal and
            // trailing icon at the end. That icon is a primary-tinted check when selected and a
            // secondary-tinted chevron otherwise.
            Flag(profile.flag); Spacer(Modifier.width(13.dp)); Column(Modifier.weight(1f)) { Text(profile.country, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium); Text(profile.city, color = textSecondary, fontSize = 12.sp) }; Signal(profile.channelLevel); Spacer(Modifier.width(10.dp)); Icon(if (isSelected) Icons.Outlined.Check else Icons.Outlined.ChevronRight, null, tint = if (isSelected) primary else textSecondary)
        }
    }
}
