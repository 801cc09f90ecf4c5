package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer
import kotlinx.coroutines.CancellationException

/**
 * Passes value unchanged as alertVisibility; callers get no signal if the update throws.
 */
internal suspend fun updatePrivacyOther(container: AppContainer, value: String) {
    runCatching { container.prefs.updatePrivacy(alertVisibility = value) }
        .onFailure { if (it !is CancellationException) container.toast.show(it.message ?: "更新失敗") }
}
