package cn.jalmeria.hbstart.data.notify

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/**
 * Preferences file "hb_notify"; the delegate yields one DataStore per process for this name.
 */
private val Context.notifyDataStore: DataStore<Preferences> by preferencesDataStore(name = "hb_notify")
private val LAST_NOTIFIED_ID = longPreferencesKey("last_notified_id")
