package platform

/** One touch gesture, from the first finger down to the up or cancel. */
class TouchSample(
    val startTime: Long,
    val pressure: Float,
    val size: Float,
    val touchMajor: Float,
    val toolType: Int,
    val deviceId: Int,
    val source: Int,
    @JvmField var flags: Int,
) {
    @JvmField var moveCount = 0
    @JvmField var endTime = 0L

    fun toMap(): Map<String, Any> = mapOf(
        "startTime" to startTime, "endTime" to endTime, "pressure" to pressure, "size" to size,
        "touchMajor" to touchMajor, "toolType" to toolType, "deviceId" to deviceId, "source" to source,
        "flags" to flags, "moveCount" to moveCount,
    )
}

/** A ring of the last 96 gestures; index is the next slot to write. */
object TouchTracker {
    @JvmField val samples = arrayOfNulls<TouchSample>(96)
    @JvmField var index = 0
    @JvmField @Volatile var current: TouchSample? = null

    /** The ring's samples, oldest first. */
    fun ordered(): List<Map<String, Any>> = synchronized(samples) {
        (0 until samples.size).mapNotNull { samples[(index + it) % samples.size]?.toMap() }
    }
}
