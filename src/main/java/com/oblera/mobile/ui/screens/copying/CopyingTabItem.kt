/*
 * Builds the item content for the copying tab's lazy list. Each index is cast to a CopyTargetRow
 * and drawn as a card. Tapping the card opens that user, and an alert opens its stock.
 */
package com.oblera.mobile.ui.screens.copying

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavHostController

import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.CopyTargetRow
import com.oblera.mobile.ui.navigation.Routes

/**
 * onChanged increments reloadKey, and every card reads it as its version; any item that is not a
 * CopyTargetRow makes the cast throw.
 */
@Composable
internal fun CopyingTabItem(
    items: List<Any?>,
    container: AppContainer,
    nav: NavHostController,
    reloadKey: MutableIntState,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val t = items[index] as CopyTargetRow
    CopyTargetCard(
        container = container,
        row = t,
        version = reloadKey.intValue,
        onClick = { nav.navigate(Routes.user(t.user.id)) },
        onAlertClick = { code -> nav.navigate(Routes.stock(code)) },
        onChanged = { reloadKey.intValue++ },
    )
}
