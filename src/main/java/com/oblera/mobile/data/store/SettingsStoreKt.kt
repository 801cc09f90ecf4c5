/*
 * Declares the app's single Preferences DataStore named sbalert_settings, created lazily by the
 * delegate, and the base URL used whenever none is stored.
 */
@file:JvmName("SettingsStoreKt")

package com.oblera.mobile.data.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "sbalert_settings")

/**
 * 後端預設位址。
 * 模擬器：10.0.2.2 = 宿主機 localhost。
 */
const val DEFAULT_API_BASE_URL: String = "http://10.0.2.2:8090"
