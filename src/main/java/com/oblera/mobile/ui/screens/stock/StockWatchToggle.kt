/*
 * Flips a symbol's watch state and reports the outcome with a toast, including any failure.
 */
package com.oblera.mobile.ui.screens.stock

import com.oblera.mobile.data.AppContainer

internal suspend fun toggleWatch(watched: Boolean, container: AppContainer, symbol: String) {
    // The watched flag is the current state, so true removes the symbol and false adds it; any
    // exception shows its message or a fallback text.
    try {
        if (watched) { container.watch.removeSymbol(symbol); container.toast.show("已移除關注") }
        else { container.watch.addSymbol(symbol); container.toast.show("已加入關注清單") }
    } catch (e: Exception) { container.toast.show(e.message ?: "操作失敗") }
}
