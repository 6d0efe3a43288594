// Stand-in for the Flutter embedding's FlutterActivity: an Activity that owns an in-process
// FlutterEngine and answers flutter/platform's SystemNavigator.pop; the Dart UI itself is not run.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import channels.MethodChannel
import engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        MethodChannel(engine.dartExecutor.binaryMessenger, "flutter/platform").setMethodCallHandler { call, result ->
            if (call.method != "SystemNavigator.pop") {
                result.notImplemented()
            } else {
                if (!popSystemNavigator()) finish()
                result.success(null)
            }
        }
        configureFlutterEngine(engine)
    }

    override fun onDestroy() {
        flutterEngine?.let { cleanUpFlutterEngine(it) }
        super.onDestroy()
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun popSystemNavigator(): Boolean = false
}
