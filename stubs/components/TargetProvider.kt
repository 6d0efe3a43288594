// Stand-in for a component factory: gives the instance for a container.
package components

interface TargetProvider {
    fun getTarget(container: ComponentContainer?): Any?
}
