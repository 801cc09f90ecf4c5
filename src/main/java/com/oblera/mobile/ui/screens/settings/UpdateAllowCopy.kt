package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

/**
 * Only the fourth slot carries the flag; a failure is shown as a toast.
 */
suspend fun updateAllowCopy(container: AppContainer, enabled: Boolean) {
    runCatching { container.prefs.updatePrivacy(null, null, null, enabled, null, null) }
        .reportFailure(container)
}
