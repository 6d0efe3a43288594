/*
 * Forwards every call, whatever its method, to MainActivity.handleDeviceCall together with the
 * held activity and engine, which produces the reply.
 */
package updates

import com.renvibex.moonforge.MainActivity
import engine.FlutterEngine
import messaging.MethodCall
import messaging.MethodCallHandler
import messaging.MethodResult

/** Answers moonforge/updates through MainActivity.handleDeviceCall. */
class UpdatesHandler(val kind: Int, val activity: MainActivity, val engine: FlutterEngine) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodResult) =
        MainActivity.handleDeviceCall(activity, engine, call, result)
}
