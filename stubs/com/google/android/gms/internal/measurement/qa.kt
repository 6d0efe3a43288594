// Stand-in for the component container that a component factory is handed.
package com.google.android.gms.internal.measurement

open class qa
