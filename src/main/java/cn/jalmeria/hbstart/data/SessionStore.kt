/*
 * Saves a token and user summary into the hb_session Preferences DataStore and reads them back as
 * a stream of Session values. The save method writes every field in one edit transaction and clear
 * empties the store. The session flow emits again after each change, so a logout reaches observers
 * as a Session with an empty token.
 */
package cn.jalmeria.hbstart.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persists the session (token + cached user summary) in Preferences DataStore.
 */
class SessionStore(private val context: Context) {

    /**
     * Missing keys map to empty strings and 0L, so before any save the flow emits a logged-out
     * Session rather than nothing.
     */
    val session: Flow<Session> = context.sessionDataStore.data.map { p ->
        Session(
            token = p[Keys.TOKEN].orEmpty(),
            userId = p[Keys.USER_ID] ?: 0L,
            userName = p[Keys.USER_NAME].orEmpty(),
            phoneTail = p[Keys.PHONE_TAIL].orEmpty(),
            email = p[Keys.EMAIL].orEmpty(),
        )
    }

    suspend fun save(token: String, user: AppUser) {
        context.sessionDataStore.edit { p ->
            p[Keys.TOKEN] = token
            p[Keys.USER_ID] = user.id
            p[Keys.USER_NAME] = user.name
            // A null phone tail is stored as an empty string because the key holds a non-null
            // String.
            p[Keys.PHONE_TAIL] = user.phoneTail ?: ""
            p[Keys.EMAIL] = user.email
        }
    }

    suspend fun clear() {
        // Removes every entry in the store, not just the five keys below.
        context.sessionDataStore.edit { it.clear() }
    }

    private object Keys {
        val TOKEN = stringPreferencesKey("token")
        val USER_ID = longPreferencesKey("user_id")
        val USER_NAME = stringPreferencesKey("user_name")
        val PHONE_TAIL = stringPreferencesKey("phone_tail")
        val EMAIL = stringPreferencesKey("email")
    }
}
