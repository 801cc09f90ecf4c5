/*
 * Builds the navigation graph, with home as the start screen, and passes the shared container and
 * controller to every screen. Intents that reach an activity that is already running go to the
 * same controller, so their stock or user deep links open the matching screen.
 */
package com.oblera.mobile.ui.navigation

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.core.util.Consumer
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navDeepLink
import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.ui.screens.home.HomeScreen
import com.oblera.mobile.ui.screens.search.SearchScreen
import com.oblera.mobile.ui.screens.stock.StockDetailScreen
import com.oblera.mobile.ui.screens.user.UserProfileScreen

/** App 主导航:Home、Stock/User 详情(含深链)、Search */
@Composable
fun AppNavHost(container: AppContainer) {
    val nav = rememberNavController()
    // The NavController takes the deep link of the intent that started the activity; one that
    // reaches the running activity (onNewIntent) is handed to it here.
    val activity = LocalActivity.current as? ComponentActivity
    // The effect is keyed on the activity and the controller. If either changes, the old listener
    // is removed before a new one is added, so no listener keeps forwarding to a stale controller.
    DisposableEffect(activity, nav) {
        val listener = Consumer<Intent> { nav.handleDeepLink(it) }
        activity?.addOnNewIntentListener(listener)
        onDispose { activity?.removeOnNewIntentListener(listener) }
    }
    NavHost(navController = nav, startDestination = Routes.HOME) {
        composable(Routes.HOME) { HomeScreen(container, nav) }
        composable(
            Routes.STOCK,
            deepLinks = listOf(navDeepLink { uriPattern = "oblera://stock/{symbol}" }),
        ) { backStack ->
            StockDetailScreen(container, nav, backStack.arguments?.getString("symbol") ?: return@composable)
        }
        composable(
            Routes.USER,
            deepLinks = listOf(navDeepLink { uriPattern = "oblera://user/{id}" }),
        ) { backStack ->
            UserProfileScreen(container, nav, backStack.arguments?.getString("id") ?: return@composable)
        }
        composable(Routes.SEARCH) { SearchScreen(container, nav) }
    }
}
