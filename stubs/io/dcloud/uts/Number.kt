// Stand-in for the app runtime's script number and string helpers: Number arithmetic and
// comparison as script numbers (whole results stay whole), numberEquals, isNaN, parseFloat,
// parseInt, toString(radix) and the script string methods the plug-ins call.
package io.dcloud.uts

private fun Number.whole(): Boolean = this is Int || this is Long || this is Short || this is Byte

private fun arith(a: Number, b: Number, whole: (Long, Long) -> Long?, real: (Double, Double) -> Double): Number {
    if (a.whole() && b.whole()) {
        val r = whole(a.toLong(), b.toLong())
        if (r != null) return if (r in Int.MIN_VALUE..Int.MAX_VALUE) r.toInt() else r
    }
    return real(a.toDouble(), b.toDouble())
}

operator fun Number.plus(other: Number): Number = arith(this, other, { x, y -> x + y }, { x, y -> x + y })
operator fun Number.minus(other: Number): Number = arith(this, other, { x, y -> x - y }, { x, y -> x - y })
operator fun Number.times(other: Number): Number = arith(this, other, { x, y -> x * y }, { x, y -> x * y })
operator fun Number.div(other: Number): Number = arith(this, other, { x, y -> if (y != 0L && x % y == 0L) x / y else null }, { x, y -> x / y })
operator fun Number.rem(other: Number): Number = arith(this, other, { x, y -> if (y != 0L) x % y else null }, { x, y -> x % y })
operator fun Number.inc(): Number = this + 1
operator fun Number.dec(): Number = this - 1
operator fun Number.unaryMinus(): Number = 0 - this
operator fun Number.compareTo(other: Number): Int = this.toDouble().compareTo(other.toDouble())

/** Script ===: numbers compare by value (NaN equals nothing), anything else by equality. */
fun numberEquals(a: Any?, b: Any?): Boolean = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

internal fun sameValueZero(a: Any?, b: Any?): Boolean = if (a is Number && b is Number) a.toDouble() == b.toDouble() || (isNaN(a) && isNaN(b)) else a == b

fun isNaN(value: Number?): Boolean = value == null || value.toDouble().isNaN()

private val leadingFloat = Regex("^[+-]?(Infinity|(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)")

/** The number at the start of the text (after blanks), NaN when there is none. */
fun parseFloat(text: String): Number = leadingFloat.find(text.trim())?.value?.toDouble() ?: Double.NaN

/** The whole number whose digits (in radix) start the text, NaN when there is none. */
fun parseInt(text: String, radix: Number = 10): Number {
    val t = text.trim()
    val sign = if (t.startsWith("-")) -1 else 1
    val digits = t.removePrefix("-").removePrefix("+").takeWhile { Character.digit(it, radix.toInt()) >= 0 }
    return if (digits.isEmpty()) Double.NaN else sign * digits.toLong(radix.toInt()).toDouble()
}

/** A script number's text: whole values without a fraction, NaN and Infinity by name. */
fun Number.toString(radix: Number): String = numberText(this, radix)

private fun numberText(n: Number, radix: Number): String {
    val d = n.toDouble()
    return when {
        d.isNaN() -> "NaN"
        d.isInfinite() -> if (d > 0) "Infinity" else "-Infinity"
        n.whole() -> java.lang.Long.toString(n.toLong(), radix.toInt())
        d % 1.0 == 0.0 && kotlin.math.abs(d) < 1e21 -> java.lang.Long.toString(d.toLong(), radix.toInt())
        else -> d.toString()
    }
}

/** The value's script text: a number as toString(radix) gives it, anything else as its text. */
fun Any.toString(radix: Number): String = if (this is Number) numberText(this, radix) else this.toString()

fun toString_number_nullable(value: Any?, radix: Number = 10): String = value?.toString(radix) ?: "null"

fun String.toLowerCase(): String = lowercase()
fun String.toUpperCase(): String = uppercase()
fun String.indexOf(search: String, position: Number = 0): Number = indexOf(search, position.toInt(), false)
fun String.substring(start: Number, end: Number = length): String {
    val a = start.toInt().coerceIn(0, length)
    val b = end.toInt().coerceIn(0, length)
    return subSequence(minOf(a, b), maxOf(a, b)).toString()
}
