/*
 * addOnce returns an existing equal element or the Boolean from add; takeOnce returns the first
 * match but removes every match.
 */
package com.aldalix.classextend

fun <E> MutableCollection<E>.addOnce(e:E) : Any? {
    val first = firstOrNull { it == e }
    return first ?: add(e)
}

fun <E> MutableCollection<E>.takeOnce(cb: (E) -> Boolean) : E? {
    val first = firstOrNull { cb(it) }
    removeAll(cb)
    return first
}
