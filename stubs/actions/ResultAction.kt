// Stand-in for a library result callback, handed in by its caller.
package actions

fun interface ResultAction {
    fun invoke(result: Any?)
}
