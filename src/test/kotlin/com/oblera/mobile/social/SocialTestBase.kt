package com.oblera.mobile.social

import android.os.Looper
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.oblera.mobile.TestStub
import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.Alert
import com.oblera.mobile.data.model.PrivacySettings
import com.oblera.mobile.ui.navigation.Routes
import com.oblera.mobile.ui.screens.user.UserProfileScreen
import com.oblera.stub.Backend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** The app's container pointed at the stand-in, signed in as 我, and a NavHost with the routes the screens open. */
abstract class SocialTestBase {
    @get:Rule val rule = createComposeRule()
    val container: AppContainer = TestStub.container()
    val stub = TestStub.start(container)
    lateinit var nav: NavHostController
    lateinit var me: String

    @After fun stopStub() = stub.close()

    fun <T> be(block: Backend.() -> T): T = synchronized(stub.backend) { stub.backend.block() }
    fun user(name: String) = be { login(name, "$name@test", null).second.id }
    fun alert(owner: String, symbol: String = "2330", target: Double = 2000.0) =
        be { createAlert(owner, Alert(symbol = symbol, condition = "price_gte", target = target)) }
    fun privacy(id: String, p: PrivacySettings) = be { setPrivacy(id, p) }

    fun signIn() {
        TestStub.login(container, "我", "me@test")
        me = container.auth.user.value!!.id
    }

    /** Shows [home] as the start route; user pages are the real screen, a stock page is its symbol. */
    fun show(home: @Composable (NavHostController) -> Unit) {
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = Routes.HOME) {
                composable(Routes.HOME) { home(nav) }
                composable(Routes.USER) { UserProfileScreen(container, nav, it.arguments!!.getString("id")!!) }
                composable(Routes.STOCK) { Text("股票頁 " + it.arguments!!.getString("symbol")) }
            }
        }
    }

    fun route(): String? = nav.currentBackStackEntry?.let { e -> e.destination.route + " " + e.arguments?.let { it.getString("id") ?: it.getString("symbol") } }

    /** The next message shown through the app's toasts, collected from now on. */
    fun nextToast() = CoroutineScope(Dispatchers.Unconfined).async { container.toast.messages.first() }

    /** Waits for [text], idling the main looper so that work resumed after a network reply runs. */
    fun waitText(text: String) = rule.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idle()
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }
}
