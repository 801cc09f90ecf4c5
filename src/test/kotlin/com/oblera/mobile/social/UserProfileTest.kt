/*
 * Drives UserProfileScreen for a second account, Amy, while signed in as `me`. State is seeded
 * straight into the Backend through `be`, and each test then checks both the rendered page and the
 * Backend's records after each click. Every test waits for a visible label before it clicks,
 * because the page fills in only after network replies.
 */
package com.oblera.mobile.social

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.oblera.mobile.data.model.PrivacySettings
import com.oblera.mobile.ui.screens.user.UserProfileScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserProfileTest : SocialTestBase() {
    lateinit var amy: String

    /**
     * signIn must run before anything that reads `me`, and Amy is created after it, so she is a
     * separate account from the signed-in one.
     */
    @Before fun setUp() {
        signIn()
        amy = user("Amy")
    }

    private fun showAmy() = show { UserProfileScreen(container, it, amy) }
    /**
     * Both hasText checks are exact matches on the same node, so the number has to sit in one
     * merged node with its label; "1" alone anywhere else on the page does not satisfy it.
     */
    private fun count(n: Int, label: String) = rule.onNode(hasText(label) and hasText("$n")).assertExists()

    @Test fun profileWithCountsFollowAndUnfollow() {
        // Backend.profile counts followers as the other users whose follow sets hold Amy, so Bob
        // gives 1; Amy follows no one (0) and watches one symbol (1).
        be { follow(user("Bob"), amy); addWatch(amy, "2330") }
        showAmy()
        waitText("追蹤者")
        count(1, "追蹤者"); count(0, "正在追蹤"); count(1, "關注股票")
        rule.onNodeWithText("追蹤").performClick()
        waitText("追蹤中")
        // The count rises to 2 (Bob and me) only after the Backend has accepted the follow.
        count(2, "追蹤者")
        assertTrue(be { amy in following(me).map { it.id } })
        rule.onNodeWithText("追蹤中").performClick()
        // The match is exact, so "追蹤中" does not satisfy this wait; it passes only once the button
        // has switched back.
        waitText("追蹤")
        count(1, "追蹤者")
        assertTrue(be { following(me).isEmpty() })
    }

    @Test fun activityAndPriceAlerts() {
        be { createPost(amy, "Amy 的貼文", null, null) }
        alert(amy, target = 1600.0)
        showAmy()
        waitText("Amy 的貼文")
        rule.onNodeWithText("價到通知").performClick()
        waitText("1,600.00")
        rule.onNodeWithText("台積電").assertExists()
        rule.onNodeWithText("Amy 的貼文").assertDoesNotExist()
    }

    @Test fun privateAlertsShowThePrivateStateOn403() {
        // With alertVisibility "private", Backend.canSee is false for everyone but Amy, so
        // userAlerts answers 403 and the tab shows the private-state text.
        privacy(amy, PrivacySettings(alertVisibility = "private"))
        alert(amy)
        showAmy()
        waitText("追蹤者")
        rule.onNodeWithText("價到通知").performClick()
        waitText("價到通知不公開")
        rule.onNodeWithText("對方將價到通知設為私密或僅限追蹤者。").assertExists()
    }

    @Test fun startCopyAfterChoosingChannels() {
        showAmy()
        waitText("跟單")
        rule.onNodeWithText("跟單").performClick()
        // The first toggle is taken to be push: after this one click the saved row is expected to
        // have push off and in-app on.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithText("開啟跟單").performClick()
        waitText("取消跟單")
        rule.onNodeWithText("開啟跟單").assertDoesNotExist()
        val row = be { copying(me).single() }
        assertEquals(listOf(amy, false, true), listOf(row.user.id, row.push, row.inApp))
    }

    @Test fun stopCopy() {
        // setCopy throws 403 when Amy's allowCopy is off, so this seeding relies on the default
        // PrivacySettings allowing copy.
        be { setCopy(me, amy, true, true, true) }
        showAmy()
        waitText("取消跟單")
        rule.onNodeWithText("取消跟單").performClick()
        waitText("跟單")
        assertTrue(be { copying(me).isEmpty() })
    }
}
