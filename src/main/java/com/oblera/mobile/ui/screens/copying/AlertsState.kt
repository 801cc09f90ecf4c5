package com.oblera.mobile.ui.screens.copying

import com.oblera.mobile.data.model.PublicAlert

/**
 * Private, so only code in this file can create or branch on these states.
 */
private sealed interface AlertsState {
    data object Loading : AlertsState

    data class Loaded(
        val alerts: List<PublicAlert>,
    ) : AlertsState

    data object Forbidden : AlertsState
}
