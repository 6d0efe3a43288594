// Stand-in for the log transport's encoder interfaces.
package encoders

import java.io.IOException

class EncodingException(message: String) : IOException(message)

/** Writes an object's named fields through the writer. */
fun interface ObjectEncoder {
    fun encode(value: Any, writer: json.JsonValueWriter)
}

/** Turns a value into one that the writer writes itself. */
fun interface ValueEncoder {
    fun encode(value: Any): Any?
}

class DataEncoder(val config: json.JsonEncoderConfig)
