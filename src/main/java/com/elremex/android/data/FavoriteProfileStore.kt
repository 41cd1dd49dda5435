/*
 * Keeps favorite profile ids as one string set in private shared preferences.
 */
package com.elremex.android.data

import android.content.Context

class FavoriteProfileStore(context: Context) {
    private val preferences = context.getSharedPreferences("tuno_favorite_profiles", Context.MODE_PRIVATE)

    /**
     * Copies the stored set so callers cannot modify the instance that preferences returned.
     */
    fun load(): Set<String> = preferences.getStringSet(KEY_PROFILE_IDS, emptySet())?.toSet().orEmpty()

    fun save(profileIds: Set<String>) {
        preferences.edit().putStringSet(KEY_PROFILE_IDS, profileIds.toSet()).apply()
    }

    companion object {
        private const val KEY_PROFILE_IDS = "profile_ids"
    }
}
