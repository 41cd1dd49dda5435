/*
 * Maps the shared palette onto a dark Material 3 color scheme and applies it to every composable
 * rendered inside NimsyTheme.
 */
package com.elremex.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not named here keep the darkColorScheme defaults rather than palette colors.
 */
private val NimsyColorScheme = darkColorScheme(
    primary = Primary,
    onPrimary = OnPrimary,
    primaryContainer = PrimarySoft,
    onPrimaryContainer = TextPrimary,
    secondary = Protected,
    onSecondary = Background,
    background = Background,
    onBackground = TextPrimary,
    surface = Surface,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceRaised,
    onSurfaceVariant = TextSecondary,
    error = Error,
    onError = Color.White,
    outline = Outline
)

@Composable
fun NimsyTheme(content: @Composable () -> Unit) {
    // Typography and shapes are not passed, so the MaterialTheme defaults apply.
    MaterialTheme(
        colorScheme = NimsyColorScheme,
        content = content
    )
}
