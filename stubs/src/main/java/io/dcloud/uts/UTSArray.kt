// Stand-in for the uni-app x host runtime's UTSArray: a JS-style array over ArrayList.
package io.dcloud.uts

/**
 * An ArrayList with JS-style length, push and forEach, taking Number indices through toInt.
 */
open class UTSArray<E> : ArrayList<E> {
    constructor() : super()
    constructor(items: Collection<E>) : super(items)

    val length: Number
        get() = size

    fun push(vararg items: E?): Number {
        @Suppress("UNCHECKED_CAST")
        (this as MutableList<E?>).addAll(items)
        return size
    }

    operator fun get(index: Number): E = get(index.toInt())

    operator fun set(index: Number, value: E?) {
        @Suppress("UNCHECKED_CAST")
        (this as MutableList<E?>)[index.toInt()] = value
    }

    fun forEach(callback: (E, Number) -> Unit) {
        for (index in 0 until size) callback(get(index), index)
    }
}

fun <E> _uA(vararg items: E): UTSArray<E> = UTSArray(items.asList())

fun <E> utsArrayOf(vararg items: E): UTSArray<E> = UTSArray(items.asList())
