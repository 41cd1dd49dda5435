/*
 * Defines the app's fixed dark palette as fully opaque Compose colors in 0xAARRGGBB form.
 */
package com.elremex.android.ui.theme

import androidx.compose.ui.graphics.Color

val Background = Color(0xFF121614)
/**
 * Holds the same value as Background, just as Divider matches Outline and Protected matches
 * Primary, so editing one does not change its twin.
 */
val BackgroundRaised = Color(0xFF121614)
val Navigation = Color(0xFF171D19)
val Surface = Color(0xFF1E2521)
val SurfaceRaised = Color(0xFF28312B)
val SurfaceFocused = Color(0xFF30422D)
val Outline = Color(0xFF343E36)
val Divider = Color(0xFF343E36)
val Primary = Color(0xFFC3EF9E)
val PrimaryStrong = Color(0xFFC3EF9E)
val PrimarySoft = Color(0xFF273A25)
val OnPrimary = Color(0xFF203018)
val Protected = Color(0xFFC3EF9E)
val ProtectedDark = Color(0xFF203018)
val TextPrimary = Color(0xFFF3F5EF)
val TextSecondary = Color(0xFFA5B0A8)
val TextMuted = Color(0xFF93A097)
val IconColor = Color(0xFFA5B0A8)
val Error = Color(0xFFFFB4AA)
val ErrorDark = Color(0xFF492622)
val FavoriteYellow = Color(0xFFE2CF92)
