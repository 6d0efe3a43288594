// Stand-in for Play-services tasks: a finished task and its listeners.
package tasks

interface ResultListener<T> {
    fun onResult(result: T)
}

interface CompleteListener {
    fun onMethodReply(task: PendingTask)
}

interface FailureListener {
    fun onAuthorizeError(e: Exception)
}

class PendingTask(private val value: Any?, private val failure: Exception?) {
    fun isSuccessful(): Boolean = failure == null
    fun getResult(): Any? = value
    fun getException(): Exception? = failure
}
