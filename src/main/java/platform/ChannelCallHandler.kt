/*
 * Routes method calls by kind: kind 0 hands back the stored crash record, kind 1 passes calls to
 * MainActivity.handleNotificationCall, and any other kind handles permission requests and the
 * exit-to-background flag. A permission already held gets an immediate GRANTED reply; otherwise
 * the result is added to one of the activity's listener lists and the system permission request is
 * started with its own request code, so no reply is sent here.
 */
package platform

import android.Manifest
import com.renvibex.moonforge.MainActivity
import messaging.MethodCall
import messaging.MethodCallHandler
import messaging.MethodResult
import android.content.pm.PackageManager

/** Kind 0 answers moonforge/crashes, 1 moonforge/notifications, 2 moonforge/comms. */
class ChannelCallHandler(val activity: MainActivity, val kind: Int) : MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        when (kind) {
            // Taking the record clears it, so a second takeLastCrash call replies null until
            // another crash is stored.
            0 -> if (call.method == "takeLastCrash") result.success(CrashHandler.takeLastCrash(activity)) else result.notImplemented()
            1 -> MainActivity.handleNotificationCall(activity, call, result)
            else -> when (call.method) {
                "requestMicrophonePermission" ->
                    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        result.success(MainActivity.Companion.PermissionResult.GRANTED)
                    } else {
                        activity.audioPermissionListeners.add(result)
                        activity.requestPermissions(
                            arrayOf(Manifest.permission.RECORD_AUDIO), MainActivity.AUDIO_PERMISSION_REQUEST_CODE,
                        )
                    }
                "requestBluetoothPermission" ->
                    if (activity.hasBluetoothConnectPermission()) {
                        result.success(MainActivity.Companion.PermissionResult.GRANTED)
                    } else {
                        activity.bluetoothPermissionListeners.add(result)
                        activity.requestPermissions(
                            arrayOf(Manifest.permission.BLUETOOTH_CONNECT), MainActivity.BLUETOOTH_PERMISSION_REQUEST_CODE,
                        )
                    }
                "setExitToBackground" -> {
                    // A missing or null enabled argument turns the flag off.
                    activity.exitToBackground = call.argument<Boolean>("enabled") ?: false
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }
}
