// Stand-in for the uni-app x host runtime's JS Math over Number.
package io.dcloud.uts

object Math {
    fun round(x: Number): Number = kotlin.math.floor(x.toDouble() + 0.5)

    fun floor(x: Number): Number = kotlin.math.floor(x.toDouble())

    fun ceil(x: Number): Number = kotlin.math.ceil(x.toDouble())

    fun max(vararg values: Number): Number = values.maxOfOrNull { it.toDouble() } ?: Double.NEGATIVE_INFINITY

    fun min(vararg values: Number): Number = values.minOfOrNull { it.toDouble() } ?: Double.POSITIVE_INFINITY
}
