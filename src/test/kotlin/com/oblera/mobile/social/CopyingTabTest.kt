/*
 * Shows CopyingTab through SocialTestBase, with the signed-in user copying one other user who has
 * a price alert at 1600. The tests check the list, changing copy channels, a save that fails,
 * cancelling, and the links to the stock and the user page. Backend state is set and read through
 * be. route() gives the current route pattern followed by its argument.
 */
package com.oblera.mobile.social

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.oblera.mobile.data.model.PrivacySettings
import com.oblera.mobile.ui.screens.copying.CopyingTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CopyingTabTest : SocialTestBase() {
    /**
     * Holds the id that user(...) returns, which route() checks and backend calls take.
     */
    lateinit var amy: String

    @Before fun setUp() {
        signIn()
        amy = user("Amy")
        alert(amy, target = 1600.0)
        // setCopy's three flags all start true. changeChannels shows that the first toggle in the
        // dialog is push.
        be { setCopy(me, amy, true, true, true) }
    }

    private fun showTab() = show { CopyingTab(container, it) }
    private fun copy() = be { copying(me).single() }

    @Test fun listsCopiedUsersWithAlertsOrThePrivateHint() {
        val bob = user("Bob")
        // The second copied user hides alerts, so the tab must show the private hint for them next
        // to the other's 1,600.00 alert.
        privacy(bob, PrivacySettings(alertVisibility = "private"))
        be { setCopy(me, bob, true, true, true) }
        showTab()
        waitText("1,600.00")
        rule.onNodeWithText("Amy").assertExists()
        rule.onNodeWithText("Bob").assertExists()
        waitText("對方的價到通知不公開")
    }

    @Test fun changeChannels() {
        showTab()
        waitText("Amy")
        rule.onNodeWithText("通道").performClick()
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithText("儲存").performClick()
        waitText("推播 關")
        rule.onNodeWithText("儲存").assertDoesNotExist()
        // After turning off the first toggle and saving, push is false and in-app is still true on
        // the backend.
        assertEquals(listOf(false, true), copy().let { listOf(it.push, it.inApp) })
    }

    @Test fun channelsAreKeptWhenSavingFails() {
        showTab()
        waitText("Amy")
        // Forbidding copy on the backend after the tab loaded makes the save fail while the dialog
        // still holds the edit.
        privacy(amy, PrivacySettings(allowCopy = false))
        rule.onNodeWithText("通道").performClick()
        rule.onAllNodes(isToggleable())[0].performClick()
        // nextToast is taken before the click so the failed save's toast completes it. The dialog
        // then stays open with its edit, and the server keeps push on.
        val toast = nextToast()
        rule.onNodeWithText("儲存").performClick()
        rule.waitUntil(60_000) { toast.isCompleted }
        rule.onNodeWithText("儲存").assertExists()
        rule.onNodeWithText("推播 關").assertDoesNotExist()
        assertTrue(copy().push)
    }

    @Test fun cancelCopy() {
        showTab()
        waitText("Amy")
        rule.onNodeWithText("取消跟隨").performClick()
        rule.onNodeWithText("確定取消？").performClick()
        waitText("還沒有要跟隨的對象")
        rule.onNodeWithText("Amy").assertDoesNotExist()
        assertTrue(be { copying(me).isEmpty() })
    }

    @Test fun opensTheUserPageAndTheStock() {
        showTab()
        waitText("1,600.00")
        rule.onNodeWithText("1,600.00").performClick()
        // Tapping the alert's price opens the stock route with its symbol, and popping back
        // returns to the tab.
        rule.waitUntil(60_000) { route() == "stock/{symbol} 2330" }
        rule.runOnUiThread { nav.popBackStack() }
        waitText("Amy")
        rule.onNodeWithText("Amy").performClick()
        rule.waitUntil(60_000) { route() == "user/{id} $amy" }
    }
}
