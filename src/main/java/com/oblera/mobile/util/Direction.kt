package com.oblera.mobile.util

/** 漲跌方向 */
enum class Direction { UP, DOWN, FLAT }
