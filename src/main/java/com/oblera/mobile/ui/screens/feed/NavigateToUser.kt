/*
 * Click callback that navigates to the profile route of a given user, built from that user's id.
 */
package com.oblera.mobile.ui.screens.feed

import androidx.navigation.NavHostController
import com.oblera.mobile.data.model.User
import com.oblera.mobile.ui.navigation.Routes

internal class NavigateToUser(
    private val nav: NavHostController,
    private val user: User,
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.user(user.id))
    }
}
