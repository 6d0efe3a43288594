// Stand-in for the log transport's JSON encoder: its configuration and the streaming writer.
package json

import encoders.EncodingException
import encoders.ObjectEncoder
import encoders.ValueEncoder
import java.io.Writer

class JsonEncoderConfig(
    val objectEncoders: Map<Class<*>, ObjectEncoder>,
    val valueEncoders: Map<Class<*>, ValueEncoder>,
    val fallbackEncoder: ObjectEncoder = ObjectEncoder { value, _ ->
        throw EncodingException("Couldn't find encoder for type " + value.javaClass.canonicalName)
    },
    val ignoreNulls: Boolean = false,
)

class JsonValueWriter(
    val writer: Writer,
    private val objectEncoders: Map<Class<*>, ObjectEncoder>,
    private val valueEncoders: Map<Class<*>, ValueEncoder>,
    private val fallbackEncoder: ObjectEncoder,
    private val ignoreNulls: Boolean,
) {
    private var first = true

    /** Writes one value: plain JSON values, maps, collections and arrays here, others by their encoder. */
    fun add(value: Any?): JsonValueWriter {
        when (value) {
            null -> writer.write("null")
            is Boolean, is Number -> writer.write(value.toString())
            is CharSequence -> string(value.toString())
            is Map<*, *> -> {
                writer.write("{")
                first = true
                // Any key is written by its toString here, while the library's writer throws an
                // EncodingException for a key that is not a String.
                for ((k, v) in value) add(k.toString(), v)
                writer.write("}")
            }
            is Collection<*> -> list(value)
            is Array<*> -> list(value.asList())
            is IntArray -> list(value.asList())
            is LongArray -> list(value.asList())
            else -> {
                // A byte array reaches this branch and fails unless an encoder is registered for
                // it, while the library's writer writes it as a Base64 string.
                val valueEncoder = valueEncoders[value.javaClass]
                if (valueEncoder != null) return add(valueEncoder.encode(value))
                writer.write("{")
                first = true
                (objectEncoders[value.javaClass] ?: fallbackEncoder).encode(value, this)
                writer.write("}")
            }
        }
        first = false
        return this
    }

    /** Writes one named field of the object being encoded. */
    fun add(name: String, value: Any?): JsonValueWriter {
        if (value == null && ignoreNulls) return this
        if (!first) writer.write(",")
        string(name)
        writer.write(":")
        return add(value)
    }

    fun finish() = writer.flush()

    private fun list(values: Collection<*>) {
        writer.write("[")
        values.forEachIndexed { i, v ->
            if (i > 0) writer.write(",")
            add(v)
        }
        writer.write("]")
    }

    private fun string(s: String) {
        writer.write("\"")
        for (c in s) {
            when {
                c == '"' || c == '\\' -> writer.write("\\" + c)
                c < ' ' -> writer.write(String.format("\\u%04x", c.code))
                else -> writer.write(c.code)
            }
        }
        writer.write("\"")
    }
}
