// Stand-in for the app runtime's UTSObject, UTSJSONObject and JsonNotNull: a typed script object
// (its properties are what JSON.stringify writes) and a plain script object keyed by name.
package io.dcloud.uts

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonNotNull

open class UTSObject {
    override fun toString(): String = JSON.stringify(this)
}

open class UTSJSONObject() {
    private val values = LinkedHashMap<String, Any?>()

    /** The keys and values set on this object, in the order they were first set. */
    fun toMap(): kotlin.collections.Map<String, Any?> = values

    open operator fun get(key: String): Any? = values[key]

    open operator fun set(key: String, value: Any?) { values[key] = value }

    override fun toString(): String = JSON.stringify(this)
}

fun _uO(vararg entries: Pair<String, Any?>): UTSJSONObject = UTSJSONObject().also { o -> entries.forEach { o[it.first] = it.second } }
