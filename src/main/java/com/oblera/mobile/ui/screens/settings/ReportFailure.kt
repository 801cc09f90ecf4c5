package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer
import kotlinx.coroutines.CancellationException

/** Shows a failed setting save as a toast; a cancelled one (the screen left) is no failure. */
internal fun Result<*>.reportFailure(container: AppContainer) {
    onFailure { if (it !is CancellationException) container.toast.show(it.message ?: "更新失敗") }
}
