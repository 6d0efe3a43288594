package app.bridge

/** Makes one new object. */
interface Creator {
    fun create(): Any?
}
