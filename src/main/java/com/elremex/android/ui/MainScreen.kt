/*
 * Enumerates the main screens, each pairing a display title with a drawable resource id for its
 * icon.
 */
package com.elremex.android.ui

import com.elremex.android.R

/**
 * Entry order fixes each screen's ordinal and its place in values().
 */
enum class MainScreen(val title: String, val icon: Int) {
    Home("Главная",        R.drawable.ic_nav_home),
    Locations("Локации",   R.drawable.ic_nav_locations),
    Account("Аккаунт",     R.drawable.ic_nav_account),
    Settings("Настройки",  R.drawable.ic_nav_settings)
}
