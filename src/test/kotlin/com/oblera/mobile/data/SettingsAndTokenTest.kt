/*
 * Checks that SettingsStore persists the theme mode, the rise convention and the server address.
 * It also checks how a stored address is normalised and turned into the WebSocket address, and
 * that TokenStore's token lives in storage rather than in the instance.
 */
package com.oblera.mobile.data

import androidx.test.core.app.ApplicationProvider
import com.oblera.mobile.App
import com.oblera.mobile.data.store.DEFAULT_API_BASE_URL
import com.oblera.mobile.data.store.SettingsStore
import com.oblera.mobile.data.store.TokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsAndTokenTest {
    private val app = ApplicationProvider.getApplicationContext<App>()

    @Test
    fun settingsAreStoredAndABlankAddressReadsAsTheDefault() = runBlocking {
        // SettingsStore gets its own IO scope here, cancelled in finally so it does not outlive
        // the test.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            val settings = SettingsStore(app, scope)
            settings.setThemeMode("dark")
            settings.setRiseConv("us")
            settings.setApiBaseUrl("  http://127.0.0.1:9000/  ")
            // Writes reach state asynchronously, so this waits for an emission that carries the
            // new address.
            val s = settings.state.first { it.apiBaseUrl != DEFAULT_API_BASE_URL }
            assertEquals("dark", s.themeMode)
            assertEquals("us", s.riseConv)
            assertEquals("http://127.0.0.1:9000/", settings.apiBaseUrl())
            assertEquals("ws://127.0.0.1:9000/ws", settings.wsUrl())
            // A blank address is stored so that it reads back as DEFAULT_API_BASE_URL.
            settings.setApiBaseUrl(" ")
            assertEquals(DEFAULT_API_BASE_URL, settings.state.first { it.apiBaseUrl == DEFAULT_API_BASE_URL }.apiBaseUrl)
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun tokenSurvivesANewStoreUntilCleared() {
        // Every call builds a new TokenStore, so a value seen by the next one must come from
        // storage.
        TokenStore(app).set("t-1")
        assertEquals("t-1", TokenStore(app).get())
        TokenStore(app).clear()
        assertNull(TokenStore(app).get())
    }
}
