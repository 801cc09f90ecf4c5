/*
 * Launches MainActivity under Robolectric against a StubServer that each test starts in setUp and
 * closes in tearDown. The tests check what shows with and without a login, and how view links
 * reach a fresh activity and one already running. They also check that tapping the bottom tabs
 * swaps their content. TestStub.login and the container from TestStub.container change the same
 * state the running activity reacts to.
 */
package com.oblera.mobile.home

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.oblera.mobile.MainActivity
import com.oblera.mobile.TestStub
import com.oblera.stub.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start (App → MainActivity → SbApp), toasts, deep links and the home tabs, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var stub: StubServer
    /**
     * A getter, so it is read again on each access rather than captured when the test object is
     * built.
     */
    private val c get() = TestStub.container()

    @Before fun setUp() { stub = TestStub.start() }
    @After fun tearDown() = stub.close()

    /**
     * With a uri, the intent becomes ACTION_VIEW carrying that data, which is how a link arrives.
     * Without one, it is a plain launch.
     */
    private fun launch(uri: String? = null): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).apply {
            if (uri != null) { action = Intent.ACTION_VIEW; data = Uri.parse(uri) }
        })

    /**
     * Polls for up to 60 seconds until some node shows exactly this text. The test fails on
     * timeout.
     */
    private fun waitText(text: String) = rule.waitUntil(60_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun loginWithoutTokenThenHomeWithOne_toastsAsSnackbar() {
        launch()
        waitText("睡美人價到")
        // Before login the 關注 tab is absent. Logging in afterwards must reach the activity that is
        // already showing, without a relaunch.
        rule.onNodeWithText("關注").assertDoesNotExist()
        TestStub.login()
        waitText("我的跟單")
        listOf("關注", "朋友圈", "通知", "我的").forEach { waitText(it) }
        c.toast.show("已更新個人檔案")
        waitText("已更新個人檔案")
    }

    @Test
    fun deepLinksOpenStockAndUser() {
        TestStub.login()
        // The backend is called directly while holding its lock, and the user half of the login
        // pair gives the id for the link.
        val friend = synchronized(stub.backend) { stub.backend.login("林怡君", "lin@demo.local", null).second }
        launch("oblera://stock/2330").use { waitText("台積電") }
        // A link that reaches the running activity (onNewIntent).
        val running = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitText("我的跟單")
        running.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("oblera://user/${friend.id}")))
        waitText("林怡君")
    }

    @Test
    fun tabsSwitch() {
        TestStub.login()
        launch()
        waitText("我的跟單")
        rule.onNodeWithText("通知").performClick()
        waitText("全部已讀")
        rule.onNodeWithText("我的").performClick()
        waitText("查看我的個人頁")
        // Switching tabs removes the previous tab's content from the tree rather than keeping it.
        rule.onNodeWithText("全部已讀").assertDoesNotExist()
        rule.onNodeWithText("我的跟單").performClick()
        waitText("跟單對象")
    }
}
