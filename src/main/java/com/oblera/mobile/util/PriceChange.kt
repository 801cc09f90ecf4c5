package com.oblera.mobile.util

/**
 * 漲跌計算結果。
 *
 *  - [price]  現價
 *  - [chg]    漲跌金額 = price − 昨收
 *  - [pct]    漲跌幅 = chg / 昨收 * 100
 *  - [dir]    漲跌方向
 */
data class PriceChange(val price: Double, val chg: Double, val pct: Double, val dir: Direction)
