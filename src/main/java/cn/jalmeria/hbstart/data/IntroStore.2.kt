package cn.jalmeria.hbstart.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per process; a second instance on "hb_intro" would fail.
 */
private val Context.introDataStore by preferencesDataStore(name = "hb_intro")
