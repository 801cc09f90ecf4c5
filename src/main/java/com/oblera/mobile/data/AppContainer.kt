/*
 * Builds one shared instance of each store and the API client by hand, all tied to one main-thread
 * coroutine scope. The API client reads its base URL from settings and its token from auth, while
 * auth, watch, feed and the other stores call back into that client. Construction order matters:
 * the client must exist before the stores that take it. Init then wires the 401 handler and starts
 * live quotes whenever a token appears.
 */
package com.oblera.mobile.data

import android.app.Application
import com.oblera.mobile.data.api.ApiClient
import com.oblera.mobile.data.store.AuthStore
import com.oblera.mobile.data.store.FeedStore
import com.oblera.mobile.data.store.NotifStore
import com.oblera.mobile.data.store.PreferencesStore
import com.oblera.mobile.data.store.QuotesStore
import com.oblera.mobile.data.store.SeriesRepo
import com.oblera.mobile.data.store.SettingsStore
import com.oblera.mobile.data.store.ToastCenter
import com.oblera.mobile.data.store.TokenStore
import com.oblera.mobile.data.store.WatchStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 極簡 DI 容器：手建單例相依圖（無 Hilt）。
 *
 * 持有 SettingsStore / AuthStore / QuotesStore（即時報價）/ WatchStore 等共用實例。
 * 401 時若已登入，會自動登出並停止即時報價。
 */
class AppContainer(app: Application) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others, and
     * Main.immediate runs work at once when already on the main thread.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val settings = SettingsStore(app, scope)
    val tokenStore = TokenStore(app)
    val toast = ToastCenter()

    /**
     * Both providers are lambdas evaluated when the client calls them, so they see the current
     * base URL and token rather than values fixed here.
     */
    val api: ApiClient = ApiClient(
        baseUrlProvider = { settings.apiBaseUrl() },
        tokenProvider = { auth.token.value },
    )
    val auth: AuthStore = AuthStore(api, tokenStore)
    val quotes: QuotesStore = QuotesStore(scope, settings)
    val watch: WatchStore = WatchStore(api, quotes)
    val feed: FeedStore = FeedStore(api)
    val notif: NotifStore = NotifStore(api)
    val prefs: PreferencesStore = PreferencesStore(api)
    val series: SeriesRepo = SeriesRepo(api)

    init {
        // A 401 only logs out and stops quotes when a token is held, so repeated 401s after logout
        // do nothing.
        api.onUnauthorized = { if (auth.token.value != null) { auth.logout(); quotes.stop() } }
        // 有 token 即開啟即時報價：登入後、以及啟動時 hydrate 取回 token 後。
        scope.launch { auth.token.collect { t -> if (t != null) quotes.start(t) } }
    }
}
