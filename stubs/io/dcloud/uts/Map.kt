// Stand-in for the app runtime's Map: a script Map, keys compared as script values (1 and 1.0 are one key).
package io.dcloud.uts

open class Map<K, V>() {
    private val entries = LinkedHashMap<Any?, V>()

    /** Builds the map from [key, value] pairs. */
    constructor(pairs: UTSArray<out UTSArray<out Any?>>) : this() {
        @Suppress("UNCHECKED_CAST")
        for (pair in pairs) set(pair[0] as K, pair[1] as V)
    }

    private fun keyOf(key: Any?): Any? = if (key is Number) key.toDouble() + 0.0 else key

    operator fun get(key: K): V? = entries[keyOf(key)]

    fun set(key: K, value: V): Map<K, V> { entries[keyOf(key)] = value; return this }

    fun has(key: K): Boolean = entries.containsKey(keyOf(key))

    fun delete(key: K): Boolean = has(key).also { entries.remove(keyOf(key)) }

    val size: Number get() = entries.size
}
