/*
 * The lower-case colour names the screens import, joined to the palette in Color.kt (a file of
 * their own, as the JVM getters of Primary and primary share one name).
 */
package com.elremex.android.ui.theme

val primary = Primary; val surface = Surface; val textPrimary = TextPrimary; val textSecondary = TextSecondary; val error = Error; val errorDark = ErrorDark; val outline = Outline
