package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

/**
 * Only the sixth slot carries the flag; errors are shown as a toast.
 */
suspend fun updateShareActivity(container: AppContainer, enabled: Boolean) {
    runCatching { container.prefs.updatePrivacy(null, null, null, null, null, enabled) }
        .reportFailure(container)
}
