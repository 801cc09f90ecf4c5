/*
 * Draws one user from a list as a 56dp-wide tappable column with an avatar above a single-line
 * name, for use as a lazy list item. The class holds the user list and navigation controller.
 * Invoking it with an index draws that entry, and a tap runs a NavigateToUser built from the
 * controller and that user.
 */
package com.oblera.mobile.ui.screens.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.oblera.mobile.data.model.User
import com.oblera.mobile.ui.components.Avatar

class FeedTabItem(
    private val items: List<User>,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, since an index out of range throws here.
        val u = items[i]
        // Keyed on controller and user, so the click handler is rebuilt only when either changes,
        // not on every recomposition.
        val onClick = remember(nav, u) { NavigateToUser(nav, u) }
        Column(
            modifier = Modifier.width(56.dp).clickable(onClick = onClick),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Avatar(u.name, 54.dp, 21.sp)
            Spacer(Modifier.height(7.dp))
            Text(
                u.name,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
