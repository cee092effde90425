// Stand-in for the uni-app x host runtime's JS operators: Number arithmetic and comparison, and the
// JS forms of the String methods (replace swaps the first match only, as in JS).
package io.dcloud.uts

private fun Number.isWhole() = this is Int || this is Long || this is Short || this is Byte

private fun combine(a: Number, b: Number, whole: (Long, Long) -> Long, real: (Double, Double) -> Double): Number =
    if (a.isWhole() && b.isWhole()) whole(a.toLong(), b.toLong()).let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
    else real(a.toDouble(), b.toDouble())

operator fun Number.plus(other: Number): Number = combine(this, other, Long::plus, Double::plus)

operator fun Number.minus(other: Number): Number = combine(this, other, Long::minus, Double::minus)

operator fun Number.times(other: Number): Number = combine(this, other, Long::times, Double::times)

operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

/**
 * NaN sorts above every number and -0.0 below 0.0 here, while in JS every NaN comparison is false
 * and -0 equals 0.
 */
operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

@Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
private fun String.java() = this as java.lang.String

fun String.indexOf(searchString: String, position: Number = 0): Number = java().indexOf(searchString, position.toInt())

fun String.lastIndexOf(searchString: String): Number = java().lastIndexOf(searchString)

fun String.substring(start: Number, end: Number = length): String {
    val from = start.toInt().coerceIn(0, length)
    return java().substring(from, end.toInt().coerceIn(from, length))
}

fun String.replace(searchValue: String, replaceValue: String): String = replaceFirst(searchValue, replaceValue)

fun String.toLowerCase(): String = lowercase()

fun String.toUpperCase(): String = uppercase()
