// Stand-in for the app runtime's UTSCallback: a script-side function handed to a plug-in.
// invoke passes the values on to that function.
package io.dcloud.uts

open class UTSCallback(private val function: (List<Any?>) -> Unit) {
    /** Slot where generated code caches its Kotlin wrapper of this callback. */
    var fnJS: Any? = null

    operator fun invoke(vararg args: Any?) {
        function(args.toList())
    }
}
