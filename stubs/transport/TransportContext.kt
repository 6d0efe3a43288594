// Stand-in for the log transport's context: the backend and priority that events go by.
package transport

data class TransportContext(val backendName: String, val priority: Int)
