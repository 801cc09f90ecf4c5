/*
 * Adds the stock's symbol to the watchlist and toasts the outcome, using the exception message, or
 * fallback text, on failure.
 */
package com.oblera.mobile.ui.screens.search

import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.Stock

internal suspend fun addToWatchlist(
    container: AppContainer,
    stock: Stock,
) {
    try {
        container.watch.addSymbol(stock.symbol)
        container.toast.show("已加入關注清單")
    } catch (e: Exception) {
        container.toast.show(e.message ?: "加入失敗")
    }
}
