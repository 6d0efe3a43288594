// Stand-in for a library result callback, handed in by its caller.
package handlers

fun interface ResultHandler {
    fun invoke(result: Any?)
}
