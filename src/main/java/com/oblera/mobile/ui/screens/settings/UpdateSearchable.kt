package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

/**
 * Only the fifth slot carries the flag; any exception is shown as a toast.
 */
suspend fun updateSearchable(container: AppContainer, enabled: Boolean) {
    runCatching { container.prefs.updatePrivacy(null, null, null, null, enabled, null) }
        .reportFailure(container)
}
