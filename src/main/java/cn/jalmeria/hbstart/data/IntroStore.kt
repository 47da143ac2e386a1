/*
 * Persists one boolean flag in a Preferences DataStore named hb_intro: seen streams it, reading
 * false until markSeen sets it true.
 */
package cn.jalmeria.hbstart.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import androidx.datastore.preferences.preferencesDataStore

class IntroStore(private val context: Context) {

    private object Keys {
        val Seen = booleanPreferencesKey("intro_seen")
    }

    /**
     * Emits again on each store change, and an unset key maps to false.
     */
    val seen: Flow<Boolean> = context.introDataStore.data.map { it[Keys.Seen] ?: false }

    suspend fun markSeen() {
        context.introDataStore.edit { it[Keys.Seen] = true }
    }
}

private val Context.introDataStore by preferencesDataStore(name = "hb_intro")
