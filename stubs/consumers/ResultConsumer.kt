// Stand-in for a library result callback, handed in by its caller.
package consumers

fun interface ResultConsumer {
    fun invoke(result: Any?)
}
