package com.oblera.mobile

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start (README): launches the real App and MainActivity under Robolectric, with the app's
 * server-address setting pointed at a running backend stand-in, and prints the texts of the first
 * screen; with -Dstart.email it then signs in with that demo account and prints the home screen.
 * Not a test (surefire's default includes skip it):
 *   mvn -B test -Dtest=StartApp [-Dstart.url=http://127.0.0.1:8090] [-Dstart.email=chen@demo.local]
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val container = ApplicationProvider.getApplicationContext<App>().container
        val url = System.getProperty("start.url") ?: "http://127.0.0.1:8090"
        runBlocking { container.settings.setApiBaseUrl(url) }
        TestStub.idleUntil { container.settings.apiBaseUrl() == url }
        ActivityScenario.launch(MainActivity::class.java).use {
            TestStub.idleUntil(60_000) { container.auth.hydrated.value }
            print("First screen (server $url)")
            System.getProperty("start.email")?.let { email ->
                runBlocking { container.auth.loginDev(email.substringBefore('@'), email) }
                TestStub.idleUntil(60_000) { container.notif.items.value.isNotEmpty() || container.auth.user.value != null }
                print("Home screen, signed in as $email")
            }
        }
    }

    private fun print(title: String) {
        rule.waitForIdle()
        val texts = ArrayList<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            n.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("== $title ==")
        texts.forEach { println("  $it") }
    }
}
