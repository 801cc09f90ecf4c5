package com.oblera.mobile

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import org.robolectric.Shadows.shadowOf

/**
 * Waits in real time until [cond] holds, letting Compose settle between checks (under Robolectric
 * `waitUntil` does not give network replies on other threads real time to arrive).
 */
fun ComposeContentTestRule.await(timeoutMs: Long = 60_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "not reached in $timeoutMs ms" }
        Thread.sleep(20)
        // Work on the app's own scope (Dispatchers.Main) runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
    }
}
