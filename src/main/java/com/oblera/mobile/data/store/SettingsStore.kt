/*
 * Keeps the theme mode, the rise_conv value and the API base URL in a Preferences DataStore and
 * exposes them as a StateFlow that starts collecting at once in the given scope. Setters write to
 * DataStore, and the flow then emits the new state. Until the first disk read arrives, state holds
 * a SettingsState() built with its own defaults, so callers that read values synchronously should
 * first call awaitLoaded.
 */
package com.oblera.mobile.data.store

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** DataStore：主題 / 簡繁 / API 位址。 */
class SettingsStore(
  context: Context,
  scope: CoroutineScope,
) {
  private val ds = context.applicationContext.settingsDataStore

  /**
   * A missing theme reads as "system", a missing conversion reads as "tw", and a missing or blank
   * URL reads as DEFAULT_API_BASE_URL.
   */
  private val stored =
    ds.data
      .map { p ->
        SettingsState(
          themeMode = p[KEY_THEME] ?: "system",
          riseConv = p[KEY_CONV] ?: "tw",
          apiBaseUrl = p[KEY_BASE_URL]?.takeIf { it.isNotBlank() } ?: DEFAULT_API_BASE_URL,
        )
      }

  val state: StateFlow<SettingsState> = stored.stateIn(scope, SharingStarted.Eagerly, SettingsState())

  /** 等待設定從磁碟載入完成。 */
  suspend fun awaitLoaded() {
    // Suspends until state holds what is on disk, so callers of apiBaseUrl() see stored values
    // rather than the initial ones.
    state.first { it == stored.first() }
  }

  /**
   * Reads the current snapshot without suspending, so the value may still be the initial one.
   */
  fun apiBaseUrl(): String = state.value.apiBaseUrl

  fun wsUrl(): String =
    state.value.apiBaseUrl.trimEnd('/').replaceFirst("http", "ws") + "/ws"

  suspend fun setThemeMode(mode: String) {
    ds.edit { it[KEY_THEME] = mode }
  }

  suspend fun setRiseConv(conv: String) {
    ds.edit { it[KEY_CONV] = conv }
  }

  /**
   * A URL that is blank after trimming is stored as is, but it reads back as the default through
   * the takeIf in stored.
   */
  suspend fun setApiBaseUrl(url: String) {
    ds.edit { it[KEY_BASE_URL] = url.trim() }
  }

  private companion object {
    val KEY_THEME: Preferences.Key<String> = stringPreferencesKey("theme_mode")
    val KEY_CONV: Preferences.Key<String> = stringPreferencesKey("rise_conv")
    val KEY_BASE_URL: Preferences.Key<String> = stringPreferencesKey("api_base_url")
  }
}
