// Stand-in for the log transport's request and response model.
package model

import encoders.ObjectEncoder
import java.io.Reader
import org.json.JSONObject

data class LogEvent(val eventTimeMs: Long, val source: String, val payload: Any?)

data class LogBatch(val logRequest: List<Any?>) {
    companion object {
        /** The object encoders of the batch and its events. */
        val encoders: Map<Class<*>, ObjectEncoder> = mapOf(
            LogBatch::class.java to ObjectEncoder { value, w -> w.add("logRequest", (value as LogBatch).logRequest) },
            LogEvent::class.java to ObjectEncoder { value, w ->
                val event = value as LogEvent
                w.add("eventTimeMs", event.eventTimeMs).add("source", event.source).add("payload", event.payload)
            },
        )
    }
}

class LogResponse(val waitMillis: Long) {
    companion object {
        /** nextRequestWaitMillis may come as a number or a numeric string. */
        @JvmStatic
        fun parse(reader: Reader): LogResponse = LogResponse(JSONObject(reader.readText()).optLong("nextRequestWaitMillis"))
    }
}
