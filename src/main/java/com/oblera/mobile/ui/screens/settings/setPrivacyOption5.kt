package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer
import kotlinx.coroutines.CancellationException

/**
 * Only the fifth slot carries the flag; any exception is shown as a toast.
 */
suspend fun setPrivacyOption5(container: AppContainer, enabled: Boolean) {
    runCatching { container.prefs.updatePrivacy(null, null, null, null, enabled, null) }
        .onFailure { if (it !is CancellationException) container.toast.show(it.message ?: "更新失敗") }
}
