/*
 * Declares one Preferences DataStore named hb_session per process, created lazily by the delegate
 * and shared by SessionStore's reads and writes.
 */
@file:JvmName("SessionStoreKt")

package cn.jalmeria.hbstart.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "hb_session")
