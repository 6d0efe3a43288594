// Stand-in for Gson's internal reflection helper.
package reflect

import java.lang.reflect.Constructor

object ReflectionHelper {
    @JvmField val helper: Any = this

    @JvmStatic
    fun constructorToString(constructor: Constructor<*>): String =
        constructor.declaringClass.name + "#" + constructor.declaringClass.simpleName +
            constructor.parameterTypes.joinToString(", ", "(", ")") { it.simpleName }
}
