// Stand-in for a component factory: gives the instance for a container.
package components

import com.google.android.gms.internal.measurement.qa

interface TargetProvider {
    fun getTarget(qa: qa?): Any?
}
