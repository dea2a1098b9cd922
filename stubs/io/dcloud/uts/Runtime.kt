// Stand-in for the app runtime's script globals that the plug-ins call: setTimeout/clearTimeout on
// the main looper, Date.now, console.log, Math, UTSError and UTSBridge's registry of objects handed
// to script.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper

private val timers = HashMap<Number, Runnable>()
private var nextTimerId = 0
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs callback on the main looper after timeout ms; returns the id clearTimeout takes (never 0). */
fun setTimeout(callback: () -> Unit, timeout: Number = 0): Number {
    val id = ++nextTimerId
    val task = Runnable { timers.remove(id); callback() }
    timers[id] = task
    mainHandler.postDelayed(task, maxOf(0L, timeout.toLong()))
    return id
}

fun clearTimeout(id: Number?) {
    val task = if (id == null) null else timers.remove(id.toInt())
    if (task != null) mainHandler.removeCallbacks(task)
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

object console {
    fun log(vararg values: Any?) = println(values.joinToString(" ") { if (it is String) it else JSON.stringify(it) })
}

object Math {
    fun max(vararg values: Number): Number = values.maxByOrNull { it.toDouble() } ?: Double.NEGATIVE_INFINITY
    fun min(vararg values: Number): Number = values.minByOrNull { it.toDouble() } ?: Double.POSITIVE_INFINITY
    fun abs(value: Number): Number = if (value < 0) -value else value
}

open class UTSError(message: String? = null) : Exception(message)

object UTSBridge {
    private val instances = HashMap<Int, Any>()

    /** Keeps the object for script and returns the handle script refers to it by. */
    fun registerJavaScriptClassInstance(instance: Any): Int {
        val id = instances.size + 1
        instances[id] = instance
        return id
    }
}
