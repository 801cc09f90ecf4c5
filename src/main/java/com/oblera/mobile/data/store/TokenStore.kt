/*
 * Stores one token string in EncryptedSharedPreferences, protected by an AES-256-GCM master key.
 * If building that store throws, the code uses a private, unencrypted preferences file instead.
 * The choice is made once at construction, so get, set and clear all act on whichever store was
 * built.
 */
package com.oblera.mobile.data.store

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Token 持久化（加密 SharedPreferences）。
 */
class TokenStore(context: Context) {

  private val prefs: SharedPreferences =
    try {
      val masterKey =
        MasterKey.Builder(context)
          .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
          .build()
      // Preference names are encrypted with AES256-SIV, which is deterministic, so a key name
      // always maps to the same entry, and values are encrypted with AES256-GCM.
      EncryptedSharedPreferences.create(
        context,
        "sbalert_secure",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
      )
    } catch (_: Exception) {
      // 加密初始化失敗 → 降級明文 prefs（私有目錄）
      context.getSharedPreferences("sbalert_secure_fallback", Context.MODE_PRIVATE)
    }

  /**
   * Returns null until set is called, and again after clear.
   */
  fun get(): String? = prefs.getString(KEY_TOKEN, null)

  fun set(token: String) {
    prefs.edit().putString(KEY_TOKEN, token).apply()
  }

  fun clear() {
    prefs.edit().remove(KEY_TOKEN).apply()
  }

  private companion object {
    const val KEY_TOKEN = "sbalert.token"
  }
}
