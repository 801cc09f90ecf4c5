/*
 * Renders LoginScreen over a container pointed at a fresh stub server, with StubGoogleSignIn
 * installed. Each sign-in path is judged by the container's auth token and user, and by the toasts
 * collected from the container's toast flow.
 */
package com.oblera.mobile.auth

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.credentials.exceptions.GetCredentialUnknownException
import com.oblera.mobile.TestStub
import com.oblera.mobile.await
import com.oblera.mobile.ui.screens.auth.LoginScreen
import com.oblera.stub.signin.StubGoogleSignIn
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signing in from LoginScreen: the demo-account sheet and Google (through CredentialManager). */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule val rule = createComposeRule()
    private val c = TestStub.container()
    private val stub = TestStub.start(c)
    private val toasts = mutableListOf<String>()

    @Before fun setUp() {
        // Installed before the screen is composed, so the Google button's request reaches the stub
        // sign-in.
        StubGoogleSignIn.install()
        // Started before any click, so a failure toast raised during the test lands in toasts.
        c.scope.launch { c.toast.messages.collect { toasts += it } }
        rule.setContent { LoginScreen(c) }
    }

    @After fun tearDown() { c.quotes.stop(); stub.close() }

    @Test fun demoAccountSheetSignsInAndStartsLiveQuotes() {
        rule.onNodeWithText("使用示範帳號（開發）").performClick()
        rule.onNodeWithText("林于捷").performClick()
        rule.await { c.auth.token.value != null }
        assertEquals("lin@demo.local", c.auth.user.value?.email)
        // The signed-in app's quote feed starts with the token.
        rule.await { c.quotes.connState.value == "live" }
    }

    @Test fun failedDemoSignInToastsAndKeepsTheSheetOpen() {
        // Nothing listens on port 1, so the demo sign-in request fails to connect.
        TestStub.pointAt(c, "http://127.0.0.1:1")
        rule.onNodeWithText("使用示範帳號（開發）").performClick()
        rule.onNodeWithText("陳柏宇").performClick()
        rule.await { toasts.isNotEmpty() }
        assertNull(c.auth.token.value)
        // The account is still listed, so the sheet was not closed by the failure.
        rule.onNodeWithText("陳柏宇").assertExists()
    }

    @Test fun googleSignInGoesThroughCredentialManagerToTheServer() {
        rule.onNodeWithText("使用 Google 帳號登入").performClick()
        rule.await { c.auth.token.value != null }
        assertEquals(StubGoogleSignIn.DEFAULT_ACCOUNT.name, c.auth.user.value?.name)
        assertEquals(StubGoogleSignIn.DEFAULT_ACCOUNT.email, c.auth.user.value?.email)
    }

    @Test fun googleCancelStaysSilentAndAnotherFailureToasts() {
        // A null account makes the sign-in come back as a cancel. The button ends enabled again
        // and no toast is raised.
        StubGoogleSignIn.account = null
        rule.onNodeWithText("使用 Google 帳號登入").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("使用 Google 帳號登入").assertIsEnabled()
        assertTrue(toasts.isEmpty())

        // Any other failure is toasted with exactly the exception's message, as the next assertion
        // checks, and the app stays signed out.
        StubGoogleSignIn.failure = GetCredentialUnknownException("沒有可用的 Google 帳號")
        rule.onNodeWithText("使用 Google 帳號登入").performClick()
        rule.await { toasts.isNotEmpty() }
        assertEquals(listOf("沒有可用的 Google 帳號"), toasts)
        assertNull(c.auth.token.value)
    }
}
