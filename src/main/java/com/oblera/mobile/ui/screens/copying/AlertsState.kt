package com.oblera.mobile.ui.screens.copying

import com.oblera.mobile.data.model.PublicAlert

/** A copy target's alerts: loading, loaded, or hidden by the owner (403). */
internal sealed interface AlertsState {
    data object Loading : AlertsState

    data class Loaded(
        val alerts: List<PublicAlert>,
    ) : AlertsState

    data object Forbidden : AlertsState
}
