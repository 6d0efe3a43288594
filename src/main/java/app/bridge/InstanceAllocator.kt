/*
 * Creates objects without running any constructor, by reflectively calling allocateInstance on the
 * JVM's Unsafe singleton; that singleton and method are found once, on first use of instance, and
 * reused by every allocate call.
 */
package app.bridge

import java.lang.reflect.Method
import java.lang.reflect.Modifier

/** Makes an instance of a class without running a constructor, through sun.misc.Unsafe. */
class InstanceAllocator private constructor(private val unsafe: Any, private val allocateInstance: Method) {

    fun allocate(type: Class<*>): Any {
        if (type.isInterface || Modifier.isAbstract(type.modifiers)) {
            throw UnsupportedOperationException("Interfaces and abstract classes can't be instantiated: ${type.name}")
        }
        // Fields keep their type defaults, since no constructor or field initializer runs.
        return allocateInstance.invoke(unsafe, type)
    }

    companion object {
        val instance: InstanceAllocator by lazy {
            val unsafeClass = Class.forName("sun.misc.Unsafe")
            val field = unsafeClass.getDeclaredField("theUnsafe")
            field.isAccessible = true
            InstanceAllocator(field.get(null), unsafeClass.getMethod("allocateInstance", Class::class.java))
        }
    }
}
