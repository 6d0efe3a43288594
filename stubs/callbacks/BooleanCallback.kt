// Stand-in for the key-event channel's reply callback, handed in by its caller.
package callbacks

fun interface BooleanCallback {
    fun complete(value: Boolean)
}
