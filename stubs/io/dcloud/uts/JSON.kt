// Stand-in for the app runtime's JSON: stringify writes script values, UTSJSONObject, lists, maps
// and typed objects (by their properties, functions left out); parse reads objects as
// UTSJSONObject and arrays as UTSArray, or, typed, into the UTSObject classes named.
package io.dcloud.uts

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

object JSON {
    fun stringify(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    fun parse(text: String?): Any? = if (text == null) null else try {
        plain(JSONTokener(text).nextValue())
    } catch (e: Exception) {
        null
    }

    /** Parses into T; null when the text or a value does not fit T. */
    @OptIn(ExperimentalStdlibApi::class)
    @JvmName("parseTyped")
    inline fun <reified T> parse(text: String?): T? = typedOrNull(parse(text), typeOf<T>().javaType) as T?

    private fun plain(value: Any?): Any? = when (value) {
        JSONObject.NULL, null -> null
        is JSONObject -> UTSJSONObject().also { o -> value.keys().forEach { o[it] = plain(value.opt(it)) } }
        is JSONArray -> UTSArray<Any?>().also { a -> for (i in 0 until value.length()) a.add(plain(value.opt(i))) }
        else -> value
    }

    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> type.rawType as Class<*>
        is java.lang.reflect.WildcardType -> rawClass(type.upperBounds[0])
        else -> Any::class.java
    }

    @PublishedApi
    internal fun typedOrNull(value: Any?, type: Type): Any? = try { typed(value, type) } catch (e: Exception) { null }

    private fun typed(value: Any?, type: Type): Any? {
        val cls = rawClass(type)
        if (value == null) return null
        if (List::class.java.isAssignableFrom(cls)) {
            if (value !is List<*>) throw IllegalArgumentException("not an array")
            val item = (type as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
            return UTSArray<Any?>().also { out -> value.forEach { out.add(typed(it, item)) } }
        }
        if (UTSObject::class.java.isAssignableFrom(cls)) {
            if (value !is UTSJSONObject) throw IllegalArgumentException("not an object")
            return construct(cls, value)
        }
        val boxed = when (cls) { java.lang.Boolean.TYPE -> java.lang.Boolean::class.java; java.lang.Double.TYPE -> java.lang.Double::class.java; java.lang.Integer.TYPE -> java.lang.Integer::class.java; else -> cls }
        if (value is Number && (boxed == java.lang.Double::class.java)) return value.toDouble()
        if (value is Number && (boxed == java.lang.Integer::class.java)) return value.toInt()
        if (!boxed.isInstance(value)) throw IllegalArgumentException("expected ${cls.simpleName}")
        return value
    }

    /** Calls the class's primary constructor by parameter name, letting defaults stand for missing keys. */
    private fun construct(cls: Class<*>, source: UTSJSONObject): Any {
        val primary = cls.constructors.filter { c -> c.parameters.none { it.type.name == "kotlin.jvm.internal.DefaultConstructorMarker" } }.maxByOrNull { it.parameterCount }
            ?: throw IllegalArgumentException("no constructor")
        val n = primary.parameterCount
        val args = arrayOfNulls<Any?>(n)
        val masks = IntArray((n + 31) / 32)
        primary.parameters.forEachIndexed { i, p ->
            val v = typed(source[p.name], p.parameterizedType)
            if (v == null && source[p.name] == null) {
                masks[i / 32] = masks[i / 32] or (1 shl (i % 32))
                if (p.type.isPrimitive) args[i] = if (p.type == java.lang.Boolean.TYPE) false else 0
            } else args[i] = v
        }
        val withDefaults = cls.declaredConstructors.firstOrNull { it.parameterCount == n + masks.size + 1 && it.parameterTypes.last().name == "kotlin.jvm.internal.DefaultConstructorMarker" }
        if (withDefaults == null || masks.all { it == 0 }) return primary.newInstance(*args)
        withDefaults.isAccessible = true
        return withDefaults.newInstance(*args, *masks.toTypedArray(), null)
    }

    private fun quote(text: String): String = buildString {
        append('"')
        for (c in text) when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c == '\n' -> append("\\n")
            c < ' ' -> append(String.format("\\u%04x", c.code))
            else -> append(c)
        }
        append('"')
    }

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            null, is Function<*> -> out.append("null")
            is String -> out.append(quote(value))
            is Boolean -> out.append(value)
            is Number -> out.append(if (value.toDouble().isNaN() || value.toDouble().isInfinite()) "null" else value.toString(10))
            is Char -> out.append(quote(value.toString()))
            is UTSJSONObject -> writeObject(out, value.toMap().entries.map { it.key to it.value })
            is kotlin.collections.Map<*, *> -> writeObject(out, value.entries.map { it.key.toString() to it.value })
            is Iterable<*> -> { out.append('['); value.forEachIndexed { i, v -> if (i > 0) out.append(','); write(out, if (v is Function<*>) null else v) }; out.append(']') }
            is Array<*> -> write(out, value.toList())
            is Map<*, *> -> out.append("{}")
            else -> writeObject(out, properties(value))
        }
    }

    private fun writeObject(out: StringBuilder, entries: List<Pair<String, Any?>>) {
        out.append('{')
        var first = true
        for ((k, v) in entries) {
            if (v is Function<*>) continue
            if (!first) out.append(',')
            first = false
            out.append(quote(k)).append(':')
            write(out, v)
        }
        out.append('}')
    }

    /** A typed object's properties, in declaration order, read through their getters. */
    private fun properties(value: Any): List<Pair<String, Any?>> {
        val chain = generateSequence(value.javaClass as Class<*>) { it.superclass }.takeWhile { it != Any::class.java && it != UTSObject::class.java }.toList().reversed()
        val names = LinkedHashSet<String>()
        chain.forEach { c -> c.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }.forEach { names.add(it.name.removeSuffix("\$delegate")) } }
        return names.mapNotNull { name ->
            val getter = value.javaClass.methods.firstOrNull { it.parameterCount == 0 && (it.name == "get" + name.replaceFirstChar(Char::uppercase) || (name.startsWith("is") && it.name == name)) }
            if (getter != null) name to getter.invoke(value) else null
        }
    }
}
