// Stand-in for the app runtime's UTSArray: a script array on a Kotlin list, with the script
// members the plug-ins call (length, push, pop, unshift, includes, findIndex, splice, filter, some).
package io.dcloud.uts

open class UTSArray<E>() : ArrayList<E>() {
    val length: Number get() = size

    operator fun get(index: Number): E = get(index.toInt())

    fun push(vararg items: E): Number { addAll(items); return size }

    fun pop(): E? = if (isEmpty()) null else removeAt(size - 1)

    fun unshift(vararg items: E): Number { addAll(0, items.toList()); return size }

    fun includes(item: Any?): Boolean = any { sameValueZero(it, item) }

    fun findIndex(predicate: (E) -> Boolean): Number = indexOfFirst(predicate)

    fun some(predicate: (E) -> Boolean): Boolean = any(predicate)

    fun filter(predicate: (E) -> Boolean): UTSArray<E> = utsArrayOf<E>().also { out -> forEach { if (predicate(it)) out.add(it) } }

    /** Removes deleteCount items at start (a negative start counts from the end), inserts items there, returns the removed ones. */
    fun splice(start: Number, deleteCount: Number, vararg items: E): UTSArray<E> {
        val from = start.toInt().let { if (it < 0) maxOf(0, size + it) else minOf(it, size) }
        val count = deleteCount.toInt().coerceIn(0, size - from)
        val removed = utsArrayOf<E>()
        repeat(count) { removed.add(removeAt(from)) }
        addAll(from, items.toList())
        return removed
    }
}

fun <E> utsArrayOf(vararg items: E): UTSArray<E> = UTSArray<E>().also { it.addAll(items) }

fun <E> _uA(vararg items: E): UTSArray<E> = utsArrayOf(*items)
