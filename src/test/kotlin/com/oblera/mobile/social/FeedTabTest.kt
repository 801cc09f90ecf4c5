/*
 * Shows FeedTab through SocialTestBase with the signed-in user following one other user. Posts,
 * likes and comments are created straight on the backend. The tests cover which posts appear and
 * in what order, paging to the end, the like toggle and its rollback, comments, posting with a
 * stock and alert, a failed post, and the links an entry opens. Screen positions,
 * container.feed.items and backend reads are used together to check each step.
 */
package com.oblera.mobile.social

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.oblera.mobile.ui.screens.feed.FeedTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedTabTest : SocialTestBase() {
    lateinit var amy: String

    @Before fun setUp() {
        signIn()
        amy = user("Amy")
        be { follow(me, amy) }
    }

    private fun showFeed() = show { FeedTab(container, it) }
    /**
     * Returns the id createPost gives the new post. No alert is attached.
     */
    private fun post(who: String, text: String, symbol: String? = null) = be { createPost(who, text, symbol, null) }
    /**
     * The feed list is the node that can scroll to an index and has a vertical scroll range, which
     * excludes horizontal scrollers.
     */
    private fun list() = rule.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
    /**
     * Top of the text's node in root coordinates. A smaller y means higher on screen.
     */
    private fun y(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test fun feedShowsMineAndFollowedNewestFirstAndPullRefreshes() {
        post(amy, "Amy 的貼文")
        post(user("Bob"), "陌生人的貼文")
        post(me, "我的貼文")
        showFeed()
        waitText("我的貼文")
        // The newer own post sits above the followed user's older one, and a post by a user not
        // followed stays out.
        assertTrue(y("我的貼文") < y("Amy 的貼文"))
        rule.onNodeWithText("陌生人的貼文").assertDoesNotExist()
        post(amy, "Amy 新貼文")
        // Swiping down on the list must refresh it and pick up a post made after the first load.
        list().performTouchInput { swipeDown() }
        waitText("Amy 新貼文")
    }

    @Test fun scrollingLoadsFurtherPagesAndStopsAtTheLast() {
        repeat(45) { post(me, "貼文 ${it + 1}") }
        showFeed()
        waitText("貼文 45")
        val list = list()
        // Each pass scrolls to the end of what is loaded, which asks for more. It repeats until
        // all 45 posts are in items.
        rule.waitUntil(60_000) {
            list.performScrollToIndex(container.feed.items.value.size)
            container.feed.items.value.size == 45
        }
        // Scrolling to the last index and then idling must load nothing further: the count stays
        // 45.
        list.performScrollToIndex(45)
        waitText("貼文 1")
        rule.waitForIdle()
        assertEquals(45, container.feed.items.value.size)
    }

    @Test fun followedUserRowOpensTheirPage() {
        showFeed()
        waitText("Amy")
        rule.onNodeWithText("Amy").performClick()
        waitText("追蹤中")
        assertEquals("user/{id} $amy", route())
    }

    @Test fun likeAndUnlike() {
        val id = post(amy, "Amy 的貼文")
        showFeed()
        waitText("讚 0")
        rule.onNodeWithText("讚 0").performClick()
        waitText("已讚 1")
        // Each like and unlike must reach the backend, read as the post's author.
        rule.waitUntil(60_000) { be { feed(amy, null).items.first { it.id == id }.likeCount } == 1 }
        rule.onNodeWithText("已讚 1").performClick()
        waitText("讚 0")
        rule.waitUntil(60_000) { be { feed(amy, null).items.first { it.id == id }.likeCount } == 0 }
    }

    @Test fun likeIsRevertedWhenTheCallFails() {
        post(amy, "Amy 的貼文")
        showFeed()
        waitText("讚 0")
        val seen = mutableListOf<Boolean>()
        // Unconfined collection records the liked value of the first item on every emission. This
        // way both the optimistic true and its reversal to false are seen, however quickly they
        // pass.
        CoroutineScope(Dispatchers.Unconfined).launch { container.feed.items.collect { l -> l.firstOrNull()?.let { seen += it.liked } } }
        // Closing the server makes the like call fail.
        stub.close()
        rule.onNodeWithText("讚 0").performClick()
        rule.waitUntil(60_000) { true in seen && seen.last() == false }
        rule.onNodeWithText("讚 0").assertExists()
    }

    @Test fun commentsAreReadAndAdded() {
        val id = post(amy, "Amy 的貼文")
        be { addComment(amy, id, "Amy 自己留言") }
        showFeed()
        waitText("留言 1")
        rule.onNodeWithText("留言 1").performClick()
        waitText("Amy 自己留言")
        rule.onNodeWithText("寫留言…").performTextInput("我也來留言")
        rule.onNodeWithText("送出").performClick()
        waitText("留言 2")
        rule.onNodeWithText("我也來留言").assertExists()
        // Comments read back as the signed-in user must include both the seeded one and the new
        // one.
        assertEquals(2, be { comments(me, id).size })
    }

    @Test fun postWithStockAndAlert() {
        // An alert at 1600 lets the composer offer it once 2330 is typed. The stored post must
        // carry the text, the symbol and that alert's target.
        val a = alert(me, target = 1600.0)
        showFeed()
        rule.onNodeWithContentDescription("發文").performClick()
        waitText("想說些什麼？")
        rule.onNodeWithText("想說些什麼？").performTextInput("看好台積電")
        rule.onNodeWithText("股票代號（選填）").performTextInput("2330")
        rule.onNodeWithText("台積電 突破 1,600.00").performClick()
        rule.onNodeWithText("發布").performClick()
        waitText("價到通知：突破 1,600.00")
        rule.onNodeWithText("想說些什麼？").assertDoesNotExist()
        val e = be { feed(me, null).items.first() }
        assertEquals(listOf("看好台積電", "2330", a.target), listOf(e.text, e.symbol, e.postAlert?.target))
    }

    @Test fun failedPostKeepsItsSheetOpen() {
        showFeed()
        rule.onNodeWithContentDescription("發文").performClick()
        waitText("想說些什麼？")
        rule.onNodeWithText("想說些什麼？").performTextInput("沒有這檔")
        // Publishing with this symbol fails, so the sheet must stay open and no post reaches the
        // backend.
        rule.onNodeWithText("股票代號（選填）").performTextInput("0000")
        val toast = nextToast()
        rule.onNodeWithText("發布").performClick()
        rule.waitUntil(60_000) { toast.isCompleted }
        rule.onNodeWithText("發布").assertExists()
        assertTrue(be { feed(me, null).items.isEmpty() })
    }

    @Test fun eventOpensItsActorAndStock() {
        post(amy, "Amy 的貼文", "2317")
        showFeed()
        waitText("2317")
        rule.onNodeWithText("2317").performClick()
        rule.waitUntil(60_000) { route() == "stock/{symbol} 2317" }
        rule.runOnUiThread { nav.popBackStack() }
        // Once back on the feed, the followed user's name shows on at least two nodes. The second
        // of them opens that user's page.
        rule.waitUntil(60_000) { rule.onAllNodes(hasText("Amy")).fetchSemanticsNodes().size >= 2 }
        rule.onAllNodes(hasText("Amy"))[1].performClick()
        rule.waitUntil(60_000) { route() == "user/{id} $amy" }
    }
}
