/*
 * Click callback that opens the stock route for the event's symbol; when the event has no symbol,
 * the click does nothing.
 */
package com.oblera.mobile.ui.screens.feed

import androidx.navigation.NavHostController
import com.oblera.mobile.data.model.FeedEvent
import com.oblera.mobile.ui.navigation.Routes

internal class NavigateToStock(
    private val event: FeedEvent,
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        event.symbol?.let { nav.navigate(Routes.stock(it)) }
    }
}
