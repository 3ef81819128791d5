/*
 * Trims and parses a nullable string as Int: " 42 " gives 42, while null or "4x" gives default.
 */
package com.torvinor.framework

fun String?.toIntSafely(default: Int): Int = this?.trim()?.toIntOrNull() ?: default
