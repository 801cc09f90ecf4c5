package com.oblera.mobile.ui.theme

import androidx.compose.ui.text.TextStyle

/** Tabular (fixed-width) figures, so prices line up in columns. */
fun TextStyle.tabular(): TextStyle = copy(fontFeatureSettings = "tnum")

@JvmName("tabularOf")
fun tabular(style: TextStyle): TextStyle = style.tabular()
