/*
 * Click callback that opens the profile route of the event's actor, built from the actor's id
 * through Routes.user.
 */
package com.oblera.mobile.ui.screens.feed

import androidx.navigation.NavHostController
import com.oblera.mobile.data.model.FeedEvent
import com.oblera.mobile.ui.navigation.Routes

internal class NavigateToActor(
    private val nav: NavHostController,
    private val event: FeedEvent,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.user(event.actor.id))
    }
}
