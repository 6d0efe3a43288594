// Stand-in for the permission helpers bundled in Play billing: a permission's grant state, and
// whether to show a rationale for it.
package com.google.android.gms.internal.play_billing

import android.app.Activity
import android.content.Context
import android.os.Process

object p1_2 {
    @JvmStatic
    fun e(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())

    @JvmStatic
    fun R(activity: Activity, permission: String): Boolean = activity.shouldShowRequestPermissionRationale(permission)
}
