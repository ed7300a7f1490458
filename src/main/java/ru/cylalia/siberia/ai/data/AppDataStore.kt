package ru.cylalia.siberia.ai.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

private val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(name = "siberia_ai")

/** The app's one preferences DataStore (session, flags, drafts). */
fun Context.getDataStore(): DataStore<Preferences> = appDataStore

/** String keys as SessionManager names them; datastore itself offers stringPreferencesKey. */
object PrefKeys {
    fun stringKey(name: String): Preferences.Key<String> = stringPreferencesKey(name)
}
