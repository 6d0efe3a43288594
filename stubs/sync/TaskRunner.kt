// Stand-in for the log transport's synchronization-guard task.
package sync

interface TaskRunner {
    fun runTasks(): Any?
}
