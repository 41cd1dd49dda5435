/*
 * Persists the server profile pool as an encrypted JSON array in a no-backup file and reads it
 * back. save maps each profile to a JSON object, encrypts the array text with KeystoreCrypto and
 * writes it through AtomicFile. load decrypts the file and maps the same keys back, so any key
 * change must be made on both sides together.
 */
package com.elremex.android.data

import android.content.Context
import android.util.AtomicFile
import com.elremex.android.model.VpnProfile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class SecurePoolStore(context: Context) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "server_pool.enc"))
    private val crypto = KeystoreCrypto()

    fun save(profiles: List<VpnProfile>) {
        val array = JSONArray()
        profiles.forEach { profile ->
            array.put(
                JSONObject()
                    .put("id", profile.id)
                    .put("tunnel_name", profile.tunnelName)
                    .put("country", profile.country)
                    .put("city", profile.city)
                    .put("flag", profile.flag)
                    .put("country_code", profile.countryCode)
                    .put("peer_id", profile.peerId)
                    .put("availability", profile.availability)
                    .put("config_status", profile.configStatus)
                    .put("config_updated_at", profile.configUpdatedAt)
                    .put("config", profile.config)
                    .put("channel_level", profile.channelLevel),
            )
        }
        // finishWrite commits the new file in one step, so an interrupted save leaves the previous
        // pool in place.
        val output = file.startWrite()
        try {
            output.write(crypto.encrypt(array.toString()).toByteArray())
            file.finishWrite(output)
        } catch (throwable: Throwable) {
            // failWrite drops the partial output before the error is rethrown to the caller.
            file.failWrite(output)
            throw throwable
        }
    }

    fun load(): List<VpnProfile> {
        if (!file.baseFile.exists()) return emptyList()
        // Any failure, such as failed decryption, malformed JSON or a missing id or tunnel_name,
        // returns an empty list instead of a partial pool.
        return runCatching {
            val encrypted = file.openRead().bufferedReader().use { it.readText() }
            val array = JSONArray(crypto.decrypt(encrypted))
            List(array.length()) { index ->
                val entry = array.getJSONObject(index)
                // Other keys are optional: missing text becomes an empty string and a missing
                // peer_id becomes 0.
                VpnProfile(
                    id = entry.getString("id"),
                    tunnelName = entry.getString("tunnel_name"),
                    country = entry.optString("country"),
                    city = entry.optString("city"),
                    flag = entry.optString("flag"),
                    countryCode = entry.optString("country_code"),
                    peerId = entry.optLong("peer_id"),
                    availability = entry.optString("availability"),
                    configStatus = entry.optString("config_status"),
                    configUpdatedAt = entry.optNullableString("config_updated_at"),
                    config = entry.optNullableString("config"),
                    channelLevel = entry.optNullableInt("channel_level"),
                )
            }
        }.getOrDefault(emptyList())
    }

    fun clear() = file.delete()
}
