package com.oblera.mobile.ui.screens.stock

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavHostController
import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.Alert
import com.oblera.mobile.ui.components.ChartMode
import com.oblera.mobile.util.PriceChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These helpers read or write .value. A read inside composition subscribes the caller to
 * recomposition when that state changes.
 */
private fun readPageIndex(state: MutableState<Int>): Int = state.value

private fun writePageIndex(
    state: MutableState<Int>,
    index: Int,
) {
    state.value = index
}

private fun readChartMode(state: MutableState<ChartMode>): ChartMode = state.value

private fun readSelectedAlert(state: MutableState<Alert?>): Alert? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(
    state: MutableState<Boolean>,
    flag: Boolean,
) {
    state.value = flag
}

private fun readAlert(state: MutableState<Alert?>): Alert? = state.value

private fun readPrice(state: MutableState<Double?>): Double? = state.value

private fun readPriceChange(state: MutableState<Pair<Double, String>?>): Pair<Double, String>? = state.value

@Composable
private fun TopBarTitle(
    s: String,
    state: State<com.oblera.mobile.data.model.Stock?>,
) {
    // Shows the symbol until the stock loads. Reading the State here rather than in the caller
    // limits recomposition to the title when the stock changes.
    Text(state.value?.name ?: s, fontWeight = FontWeight.Bold, maxLines = 1)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StockDetailTopBar(
    behavior: TopAppBarScrollBehavior,
    s: String,
    state: State<com.oblera.mobile.data.model.Stock?>,
    controller: NavHostController,
    scope: CoroutineScope,
    z: Boolean,
    container: AppContainer,
) {
    // The behavior passed in should be the one wired to the scaffold's nestedScroll so that
    // scrolling collapses the bar.
    TopAppBar(
        title = { TopBarTitle(s, state) },
        navigationIcon = {
            IconButton(
                onClick = { controller.popBackStack() },
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
        },
        actions = {
            IconButton(
                onClick = { launchFavoriteToggle(scope, z, container, s) },
            ) {
                Icon(
                    imageVector = if (z) Icons.Filled.Star else Icons.Outlined.StarBorder,
                    contentDescription = "關注",
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        },
        scrollBehavior = behavior,
    )
}

// Flips the favorite flag of the symbol in the background.
private fun launchFavoriteToggle(
    scope: CoroutineScope,
    z: Boolean,
    container: AppContainer,
    s: String,
) {
    // Negates the flag captured when the bar was last composed, so two taps before recomposition
    // both write the same value instead of flipping it back.
    scope.launch { container.favorites.set(s, !z) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StockDetailContent(
    model: StockDetailViewModel,
    refreshing: State<Boolean>,
    isFavorite: Boolean,
    change: PriceChange,
    price: Double,
    quote: com.oblera.mobile.data.model.Quote?,
    colors: com.oblera.mobile.ui.theme.RiseColors,
    elapsed: Long,
    symbol: String,
    stock: State<com.oblera.mobile.data.model.Stock?>,
    pageIndex: MutableState<Int>,
    chartMode: MutableState<ChartMode>,
    selectedAlert: MutableState<Alert?>,
    alerts: List<Alert>,
    prices: List<com.oblera.mobile.data.model.PricePoint>,
    loading: State<Boolean>,
    showAlertDialog: MutableState<Boolean>,
    currentAlert: State<Alert?>,
    item: com.oblera.mobile.data.model.WatchItem,
    scope: CoroutineScope,
    container: AppContainer,
    ticker: String,
    showEditor: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
    threshold: MutableState<Double>,
    pendingPrice: MutableState<Pair<Double, String>?>,
    priceText: State<Pair<Double, String>?>,
    showPicker: MutableState<Boolean>,
    showSheet: MutableState<Boolean>,
    latestPrice: State<Double>,
    controller: NavHostController,
    isSaving: State<Boolean>,
    hasData: State<Boolean>,
    padding: PaddingValues,
) {
    // The indicator follows the refreshing state. A pull calls model.load and relies on it to set
    // refreshing back to false.
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = model::load,
        modifier =
            Modifier
                .fillMaxSize()
                .padding(padding),
    ) {
        // Arguments are positional, so their order must match StockDetailBody's parameters.
        // Several share a type, such as the five MutableState<Boolean> dialog and sheet flags, so
        // a swap still compiles but drives the wrong UI.
        StockDetailBody(
            isFavorite,
            change,
            price,
            quote,
            colors,
            elapsed,
            symbol,
            stock,
            pageIndex,
            chartMode,
            selectedAlert,
            alerts,
            prices,
            model,
            loading,
            showAlertDialog,
            currentAlert,
            item,
            scope,
            container,
            ticker,
            showEditor,
            showDeleteDialog,
            threshold,
            pendingPrice,
            priceText,
            showPicker,
            showSheet,
            latestPrice,
            controller,
            isSaving,
            hasData,
        )
    }
}
