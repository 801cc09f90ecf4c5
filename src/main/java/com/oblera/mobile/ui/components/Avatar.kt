/*
 * Draws a circular avatar whose fill comes from a stable hash of the name, unless an explicit
 * color is given. avatarColor maps each name to one of seven palette colors, so the same name
 * always gets the same color.
 */
package com.oblera.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val AvatarPalette = listOf(
    Color(0xFF1A73E8),
    Color(0xFFD93025),
    Color(0xFF0891B2), Color(0xFF8B5CF6), Color(0xFFE8710A), Color(0xFF188038), Color(0xFFB06000)
)

fun avatarColor(name: String): Color {
    var h = 0
    // Masking to 16 bits keeps h non-negative, so the modulo below is a valid index. Example: "ab"
    // gives 97, then 97*31+98=3105, and 3105 % 7 = 4. An empty name picks the first color.
    for (c in name) h = (h * 31 + c.code) and 0xFFFF
    return AvatarPalette[h % AvatarPalette.size]
}

/** Colored circle showing the last character of the name. */
@Composable
fun Avatar(
    name: String,
    size: Dp = 40.dp,
    fontSize: TextUnit = TextUnit.Unspecified,
    backgroundColor: Color? = null,
    showBorder: Boolean = false,
    borderColor: Color = Color.White,
    modifier: Modifier = Modifier,
) {
    val bg = backgroundColor ?: avatarColor(name)
    // The default text is 42% of the circle size, so 40.dp gives 16.8sp.
    val fs = if (fontSize != TextUnit.Unspecified) fontSize else (size.value * 0.42f).sp
    var m: Modifier = modifier.size(size)
    if (showBorder) m = m.border(1.5.dp, borderColor, CircleShape)
    m = m.background(bg, CircleShape)
    Box(modifier = m, contentAlignment = Alignment.Center) {
        // An empty name shows no text.
        Text(name.takeLast(1), color = Color.White, fontSize = fs, fontWeight = FontWeight.Bold)
    }
}
