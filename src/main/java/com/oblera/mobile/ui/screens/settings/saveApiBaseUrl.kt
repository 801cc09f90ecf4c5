package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.store.DEFAULT_API_BASE_URL

suspend fun saveApiBaseUrl(container: AppContainer, url: String) {
    // A blank entry falls back to the emulator's host address
    val v = if (url.isBlank()) DEFAULT_API_BASE_URL else url
    // Non-blank input is stored as typed, without trimming or format checks.
    container.settings.setApiBaseUrl(v)
    container.toast.show("已更新伺服器位址，重啟 App 後全面生效")
}
