/*
 * Draws one public alert card per lazy list slot. The alert comes from items by index, and its
 * current price comes from the quotes map keyed by the alert's symbol. A click opens that symbol's
 * stock route.
 */
package com.oblera.mobile.ui.screens.user

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.oblera.mobile.data.model.PublicAlert
import com.oblera.mobile.data.model.Quote
import com.oblera.mobile.ui.navigation.Routes

internal class PublicAlertItemContent(
    private val items: List<PublicAlert>,
    private val nav: NavHostController,
    private val quotes: State<Map<String, Quote>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val alert = items[index]
        Box(modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 10.dp)) {
            // Reading quotes.value here subscribes the card to the state, so new quotes recompose
            // it; a symbol with no quote gives a null price.
            val quote = quotes.value[alert.symbol]
            PublicAlertCard(
                alert = alert,
                currentPrice = quote?.price,
                onClick = remember(nav, alert) { { nav.navigate(Routes.stock(alert.symbol)) } },
            )
        }
    }
}
