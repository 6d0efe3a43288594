/*
 * Hosts the Flutter UI and answers its platform channels for device facts, notification settings
 * and sound previews, permission outcomes, sharing, store and APK install, and the install
 * referrer. configureFlutterEngine binds each channel name to a handler. The static
 * handleDeviceCall and handleNotificationCall take the activity, a call and a result, pick a
 * branch by method name and call back into the activity's helpers. State shared with them includes
 * the single preview MediaPlayer, the audio and speech handlers (alive from engine configuration
 * until engine cleanup) and two lists of pending permission callbacks that
 * onRequestPermissionsResult drains. Every touch is also sampled into TouchTracker before normal
 * dispatch.
 */
package com.renvibex.moonforge

import android.Manifest
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.view.WindowManager
import android.webkit.WebView

import androidx.core.content.FileProvider

import events.EventChannel

import app.bridge.ChannelHandler

import results.MethodResult

import channels.MethodCall
import channels.MethodChannel
import channels.PermissionListener

import io.flutter.embedding.android.FlutterActivity

import guard.StoryGuard

import referrer.InstallReferrerClient

import java.io.File

import updates.UpdatesHandler

import playback.CompletionListener
import playback.ErrorListener

import kotlin.jvm.internal.Ref

import tasks.ReferrerResultTask

import clipboard.ClipboardHandler

import platform.AudioHandler
import platform.ChannelCallHandler
import platform.CrashHandler
import platform.GuardedWebViewClient
import platform.InstallReferrerListener
import platform.NetworkHandler
import platform.SpeechHandler
import platform.TouchSample
import platform.TouchTracker

import webview.WebViewPlugin

import engine.FlutterEngine

/**
 * Every channel answer from this activity is delivered through result.success with a plain value,
 * or through notImplemented. Failures become false, null, an empty list or a reason string rather
 * than an error, so the Dart side always gets a reply.
 */
class MainActivity : FlutterActivity() {
    /**
     * At most one preview player exists at a time. stopSoundPreview clears this field before
     * releasing the player, so a second stop call finds null and does nothing.
     */
    @JvmField var mediaPlayer: MediaPlayer? = null
    /**
     * Set in configureFlutterEngine and cleared in cleanUpFlutterEngine, so it is non-null only
     * while the engine is attached.
     */
    @JvmField var audioHandler: AudioHandler? = null
    /**
     * Has the same lifetime as audioHandler: created with the engine and disposed with it.
     */
    @JvmField var speechHandler: SpeechHandler? = null
    /** When set, a system back at the navigator root moves the task to the background. */
    @Volatile @JvmField var exitToBackground: Boolean = false
    @JvmField var storyChannel: MethodChannel? = null

    /**
     * Pending answers to the audio-permission request, drained by
     * `onRequestPermissionsResult`.
     */
    @JvmField val audioPermissionListeners = ArrayList<PermissionListener>()

    /**
     * Pending answers to the Bluetooth-connect permission request, kept apart
     * from the audio list. Drained by `onRequestPermissionsResult`.
     */
    @JvmField val bluetoothPermissionListeners = ArrayList<PermissionListener>()

    /**
     * Each channel name is bound to exactly one handler. The audio and speech handlers are also
     * kept in fields, because cleanUpFlutterEngine must reach the same instances to dispose them.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val ch = flutterEngine.dartExecutor
        MethodChannel(ch.binaryMessenger, "moonforge/crashes")
            .setMethodCallHandler(ChannelCallHandler(this, 0))
        MethodChannel(ch.binaryMessenger, "moonforge/notifications")
            .setMethodCallHandler(ChannelCallHandler(this, 1))
        // Both NetworkHandler instances get the application context. They differ only in the
        // integer argument, so one class serves two channel names.
        val messenger = ch.binaryMessenger
        MethodChannel(messenger, "moonforge/comms")
            .setMethodCallHandler(ChannelCallHandler(this, 2))
        MethodChannel(messenger, "moonforge/clipboard")
            .setMethodCallHandler(ClipboardHandler(applicationContext))
        MethodChannel(messenger, "moonforge/network")
            .setMethodCallHandler(NetworkHandler(applicationContext, 1))
        MethodChannel(messenger, "moonforge/device_checks")
            .setMethodCallHandler(NetworkHandler(applicationContext, 0))
        // This handler is a stream handler on an event channel, not a method handler. Dart listens
        // to it for a stream of events.
        val audio = AudioHandler(applicationContext)
        EventChannel(messenger, "moonforge/comms_audio")
            .setStreamHandler(audio)
        audioHandler = audio
        val speech = SpeechHandler(applicationContext)
        MethodChannel(messenger, "moonforge/gov_speech")
            .setMethodCallHandler(ChannelHandler(27, speech))
        speechHandler = speech
        // The channel object is kept in a field, so other code in the activity can send calls to
        // Dart through it.
        storyChannel = MethodChannel(messenger, "moonforge/story")
        MethodChannel(messenger, "moonforge/updates")
            .setMethodCallHandler(UpdatesHandler(14, this, flutterEngine))
    }

    /** Detaches the audio stream and speech channels and releases their handlers. */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Handlers are detached from their channels before they are disposed, so no further calls
        // reach a handler that has already been released.
        val ch = flutterEngine.dartExecutor
        val audio = audioHandler
        EventChannel(ch.binaryMessenger, "moonforge/comms_audio").setStreamHandler(null)
        if (audio != null) {
            audio.dispose()
            // The sink is cleared after dispose, so any later emit attempt by the handler finds no
            // sink.
            audio.eventSink = null
        }
        audioHandler = null
        val speech = speechHandler
        MethodChannel(ch.binaryMessenger, "moonforge/gov_speech").setMethodCallHandler(null)
        speech?.dispose()
        speechHandler = null
        // The superclass cleanup runs last, after this activity's own channel handlers are
        // detached.
        super.cleanUpFlutterEngine(flutterEngine)
    }

    /**
     * The list is copied and then cleared before any callback runs. A listener added during a
     * callback waits for the next result, and a listener that throws does not stop the rest. With
     * an empty list, nothing happens.
     */
    fun notifyAudioPermissionResult(result: String) {
        val pending = audioPermissionListeners.toList()
        audioPermissionListeners.clear()
        for (listener in pending) {
            try {
                listener.success(result)
            } catch (e: Exception) {
            }
        }
    }

    /** Keeps a ring of recent touch gestures in [TouchTracker]. */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // All tracking sits inside a catch of Throwable, so a tracking failure never stops the
        // event from reaching super.dispatchTouchEvent.
        try {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A new sample starts at each first-finger down and records the event time and
                    // the first pointer's pressure, size, touch major, tool type, device, source
                    // and flags.
                    val sample = TouchSample(
                        event.eventTime,
                        event.pressure,
                        event.size,
                        event.touchMajor,
                        event.getToolType(0),
                        event.deviceId,
                        event.source,
                        event.flags
                    )
                    val samples = TouchTracker.samples
                    // The slot write and the index advance happen under the array's lock, so they
                    // stay paired. For example, index 95 stores into slot 95 and then becomes (95
                    // + 1) % 96 = 0, which overwrites the oldest sample next.
                    synchronized(samples) {
                        val index = TouchTracker.index
                        samples[index] = sample
                        // Wraps after 96 samples.
                        TouchTracker.index = (index + 1) % 96
                    }
                    // The sample that is still open is kept outside the ring, so later moves and
                    // the final up or cancel can update the same object.
                    TouchTracker.current = sample
                }
                MotionEvent.ACTION_MOVE -> {
                    val current = TouchTracker.current
                    if (current != null) {
                        // A move event can batch earlier positions in its history. For example,
                        // historySize 3 adds 4 to the count: the three batched moves plus the
                        // current one.
                        current.moveCount += event.historySize + 1
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val current = TouchTracker.current
                    if (current != null) {
                        // Up and cancel both close the open sample. The flags of the closing event
                        // are ORed in, so flags seen at down or at up both survive.
                        current.endTime = event.eventTime
                        current.flags = current.flags or event.flags
                    }
                    TouchTracker.current = null
                }
            }
        } catch (e: Throwable) {
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Works like notifyAudioPermissionResult but drains the Bluetooth list, so a result for one
     * permission never answers callers waiting on the other.
     */
    fun notifyBluetoothPermissionResult(result: String) {
        val pending = bluetoothPermissionListeners.toList()
        bluetoothPermissionListeners.clear()
        for (listener in pending) {
            try {
                listener.success(result)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Returns null when the installer is unknown or the lookup throws (for example,
     * NameNotFoundException). API 30 and later use getInstallSourceInfo; older versions use
     * getInstallerPackageName.
     */
    fun installerPackageName(): String? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(packageName).installingPackageName
            } else {
                packageManager.getInstallerPackageName(packageName)
            }
        } catch (e: Exception) {
            null
        }
    }

    fun hasBluetoothConnectPermission(): Boolean {
        // Below API 31 BLUETOOTH_CONNECT is not a runtime permission, so the check reports true
        // without asking checkSelfPermission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns true once the settings activity is started, and false if starting it throws, for
     * example when no activity handles the intent.
     */
    fun openAppNotificationSettings(): Boolean {
        return try {
            // The per-app notification settings screen needs API 26. Older devices fall back to
            // the app details screen, which is addressed by a package: URI instead of an extra.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .putExtra("android.provider.extra.APP_PACKAGE", packageName)
            } else {
                Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                    .setData(Uri.fromParts("package", packageName, null))
            }
            // NEW_TASK lets the settings screen open as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun stopSoundPreview() {
        // Returns at once when no preview is active, so calling it from onStop, onDestroy and
        // before each new preview is harmless.
        val player = mediaPlayer ?: return
        mediaPlayer = null
        try {
            player.release()
        } catch (e: Exception) {
        }
    }

    /** Returns "muted" or "dnd" when notification sounds would be silenced, else null. */
    fun notificationSilencedBy(): String? {
        // The ringer and volume checks come first and return "muted" early. So "muted" wins over
        // "dnd" when both hold. Example: ringer on vibrate returns "muted" before interruption
        // filters are read.
        var silencedBy: String? = null
        try {
            val audio = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (audio != null) {
                if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL) {
                    return "muted"
                }
                // Even with a normal ringer, a notification-stream volume of 0 counts as muted.
                if (audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) {
                    return "muted"
                }
            }
        } catch (e: Exception) {
        }
        try {
            val notifications = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            // INTERRUPTION_FILTER_ALL is 1, and the priority, none and alarms filters are larger,
            // so any of them yields "dnd". The value 0 (unknown) is not counted.
            if (notifications != null &&
                notifications.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL
            ) {
                silencedBy = "dnd"
            }
        } catch (e: Exception) {
        }
        return silencedBy
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE is set from creation, so screenshots and the recent-apps preview show
        // nothing. The "setSecureScreen" call can clear it later.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The handler that was installed before is read first and handed to CrashHandler, so the
        // new default handler keeps a reference to it. A CrashHandler left by an earlier instance
        // (after a recreation) is replaced, not chained, so each crash is handled once.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            .let { if (it is CrashHandler) it.previous else it }
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(this, previousHandler))
    }

    override fun onDestroy() {
        stopSoundPreview()
        // The service is stopped only when the activity is really finishing, not when it is
        // recreated for a configuration change. If stopService throws, the exception is swallowed
        // so super.onDestroy still runs.
        if (isFinishing) {
            try {
                stopService(
                    Intent().setClassName(this, "com.dexterous.flutterlocalnotifications.ForegroundService")
                )
            } catch (e: Exception) {
            }
        }
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The superclass sees every result first. This method then answers only its own two
        // request codes and ignores any other code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == BLUETOOTH_PERMISSION_REQUEST_CODE) {
            // Granted wins first. Otherwise a true answer from shouldShowRequestPermissionRationale
            // maps to "denied" and a false one to "blocked". The Bluetooth branch returns early, so
            // audio listeners are never notified for it.
            val res = when {
                hasBluetoothConnectPermission() -> PermissionResult.GRANTED
                shouldShowRequestPermissionRationale(
                    Manifest.permission.BLUETOOTH_CONNECT
                ) -> PermissionResult.DENIED
                else -> PermissionResult.BLOCKED
            }
            notifyBluetoothPermissionResult(res)
            return
        }
        if (requestCode != AUDIO_PERMISSION_REQUEST_CODE) return
        // The outcome is read from the current permission state, not from grantResults, so the
        // answer matches what later checks will see.
        notifyAudioPermissionResult(
            when {
                checkSelfPermission(
                    Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED -> PermissionResult.GRANTED
                shouldShowRequestPermissionRationale(
                    Manifest.permission.RECORD_AUDIO
                ) -> PermissionResult.DENIED
                else -> PermissionResult.BLOCKED
            }
        )
    }

    override fun onStop() {
        // A preview stops as soon as the activity is no longer visible.
        stopSoundPreview()
        super.onStop()
    }

    override fun popSystemNavigator(): Boolean {
        if (!exitToBackground) {
            return super.popSystemNavigator()
        }
        // Returning true reports the back press as handled. The task goes behind other apps
        // instead of the activity finishing, so the Flutter state is kept.
        moveTaskToBack(true)
        return true
    }

    companion object {
        const val DEFAULT_STATE = 0

        /**
         * onRequestPermissionsResult matches results against these codes. A result with any other
         * code is ignored by this activity.
         */
        const val BLUETOOTH_PERMISSION_REQUEST_CODE = 10140
        const val AUDIO_PERMISSION_REQUEST_CODE = 9630

        /** Wire values of a permission request's outcome, as read on the Dart side. */
        internal object PermissionResult {
            const val GRANTED = "granted"
            const val DENIED = "denied"
            const val BLOCKED = "blocked"
        }

        @JvmStatic
        fun handleDeviceCall(
            activity: MainActivity,
            flutterEngine: FlutterEngine,
            call: MethodCall,
            result: MethodResult
        ) {
            // An unknown method name gets notImplemented. Every known branch replies exactly once
            // through result.success.
            when (call.method) {
                "webViewInfo" -> {
                    var info: Any? = null
                    try {
                        // Before API 26 there is no call for the active WebView package, so the
                        // listed packages are tried in order and the first one that is installed
                        // and enabled wins. If, say, the first is disabled, the second is checked
                        // next.
                        val packageInfo: PackageInfo? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            listOf(
                                "com.android.chrome",
                                "com.google.android.webview",
                                "com.android.webview"
                            ).firstNotNullOfOrNull { name ->
                                try {
                                    val candidate = activity.packageManager.getPackageInfo(name, 0)
                                    val applicationInfo = candidate.applicationInfo
                                    if (applicationInfo != null && applicationInfo.enabled) candidate else null
                                } catch (e: PackageManager.NameNotFoundException) {
                                    null
                                }
                            }
                        } else {
                            WebView.getCurrentWebViewPackage()
                        }
                        // Replies with null when no package is found or any step throws. Otherwise
                        // it replies with a map of package name and version name.
                        if (packageInfo != null) {
                            info = mapOf(
                                "package" to packageInfo.packageName,
                                "versionName" to packageInfo.versionName
                            )
                        }
                    } catch (e: Throwable) {
                    }
                    result.success(info)
                }
                "setSecureScreen" -> {
                    // A missing "on" argument turns the secure flag on rather than off.
                    val on = call.argument<Boolean>("on") ?: true
                    if (on) {
                        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    } else {
                        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    }
                    result.success(true)
                }
                "buildFingerprint" -> {
                    val fingerprint: String? = try {
                        Build.FINGERPRINT
                    } catch (e: Exception) {
                        null
                    }
                    result.success(fingerprint)
                }
                "sdkInt" -> result.success(Build.VERSION.SDK_INT)
                "guardStoryRenderer" -> {
                    // Any numeric id is accepted and widened to Long, for example an Int 7 becomes
                    // 7L. A missing or non-numeric id gives null, and the reply is false.
                    val id = (call.argument<Any>("id") as? Number)?.toLong()
                    var guarded = true
                    // API 26 is required because reading a WebView's current client is only
                    // available from that level.
                    if (id != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            var view: WebView? = null
                            // The WebView is found through the engine's plugin registry: first the
                            // WebViewPlugin by class, then its instance manager, then the instance
                            // registered under the id.
                            val plugins = flutterEngine.pluginRegistry.plugins
                            val plugin = plugins[WebViewPlugin::class.java] as WebViewPlugin?
                            if (plugin != null) {
                                val host = plugin.registrar.instanceManager
                                if (host != null) {
                                    val instance = host.getInstance(id)
                                    if (instance is WebView) {
                                        view = instance
                                    }
                                }
                            }
                            if (view != null) {
                                val client = view.webViewClient
                                // Wrap the renderer's client once so a renderer loss reaches StoryGuard.
                                if (client !is GuardedWebViewClient) {
                                    view.webViewClient = GuardedWebViewClient(client, StoryGuard(activity, id, 1))
                                }
                            } else {
                                guarded = false
                            }
                        } catch (e: Throwable) {
                            guarded = false
                        }
                    } else {
                        guarded = false
                    }
                    result.success(guarded)
                }
                "supportedAbis" -> {
                    val abis: List<String> = try {
                        // A null ABI array or an exception both give an empty list, so Dart always
                        // receives a list.
                        Build.SUPPORTED_ABIS?.toList() ?: emptyList()
                    } catch (e: Exception) {
                        emptyList()
                    }
                    result.success(abis)
                }
                "isInMultiWindowMode" -> {
                    // If the query throws, the reply is false, the same as not being in
                    // multi-window mode.
                    val multiWindow = try {
                        activity.isInMultiWindowMode
                    } catch (e: Exception) {
                        false
                    }
                    result.success(multiWindow)
                }
                "share" -> {
                    val text = call.argument<String>("text")
                    var shared = true
                    if (text != null) {
                        try {
                            // A null or blank text replies false without opening anything. True
                            // only means the chooser was started, not that the text was sent.
                            if (!text.isBlank()) {
                                val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, text)
                                activity.startActivity(Intent.createChooser(intent, null))
                            } else {
                                shared = false
                            }
                        } catch (e: Exception) {
                            shared = false
                        }
                    } else {
                        shared = false
                    }
                    result.success(shared)
                }
                "openStoreListing" -> {
                    var opened = true
                    try {
                        // The market: URI is tried first. Only ActivityNotFoundException falls
                        // back to the web listing, and any other failure, or a failing fallback,
                        // replies false.
                        try {
                            val uri = "market://details?id=" + activity.packageName
                            activity.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        } catch (e: ActivityNotFoundException) {
                            val uri = "https://play.google.com/store/apps/details?id=" + activity.packageName
                            activity.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    } catch (e: Exception) {
                        opened = false
                    }
                    result.success(opened)
                }
                "keepScreenOn" -> {
                    // Unlike setSecureScreen, a missing "on" argument here clears the flag.
                    val on = call.argument<Boolean>("on") ?: false
                    if (on) {
                        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    } else {
                        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                    result.success(true)
                }
                "installApk" -> {
                    val path = call.argument<String>("path")
                    var started = true
                    if (path != null) {
                        try {
                            // FileProvider throws when the path is outside the roots configured
                            // for this authority. The exception is caught, and the reply is false.
                            val uri = FileProvider.getUriForFile(
                                activity, "com.renvibex.moonforge.updates", File(path)
                            )
                            // The read-grant flag lets the receiving installer open the content
                            // URI. True means only that the activity was started, not that
                            // installation finished.
                            val intent = Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            activity.startActivity(intent)
                        } catch (e: Exception) {
                            started = false
                        }
                    } else {
                        started = false
                    }
                    result.success(started)
                }
                "androidId" -> {
                    val androidId: String? = try {
                        Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
                    } catch (e: Exception) {
                        null
                    }
                    result.success(androidId)
                }
                "installReferrer" -> {
                    // The referrer is requested only when the installing package is the one named
                    // here. Any other installer, including null, replies at once with reason
                    // "not_play".
                    if (activity.installerPackageName() != "com.android.vending") {
                        result.success(referrerFailure("not_play"))
                        return
                    }
                    val client = try {
                        InstallReferrerClient(activity)
                    } catch (e: Exception) {
                        result.success(referrerFailure("error"))
                        return
                    }
                    // Set once the answer has been sent, so it is sent only once.
                    val done = Ref.BooleanRef()
                    try {
                        client.startConnection(InstallReferrerListener(client, activity, done, result))
                    } catch (e: Exception) {
                        // If starting the connection throws, the "error" reply still goes through
                        // postReferrerResult, with the same done flag.
                        postReferrerResult(activity, done, result, client, referrerFailure("error"))
                    }
                }
                "installerPackage" -> result.success(activity.installerPackageName())
                else -> result.notImplemented()
            }
        }

        @JvmStatic
        fun handleNotificationCall(activity: MainActivity, call: MethodCall, result: MethodResult) {
            when (call.method) {
                "stopNotificationSoundPreview" -> {
                    activity.stopSoundPreview()
                    result.success(true)
                }
                "notificationSilencedBy" -> result.success(activity.notificationSilencedBy())
                "openSystemNotificationSettings" -> result.success(activity.openAppNotificationSettings())
                "previewNotificationSound" -> {
                    // Any running preview is stopped first, so a new request always replaces the
                    // old player.
                    val sound = call.argument<String>("sound")
                    activity.stopSoundPreview()
                    // The outcome stays "failed" for a null or blank sound, a name with no raw
                    // resource (identifier 0) or any exception. A silenced device replies "muted"
                    // or "dnd" and plays nothing.
                    var outcome = "failed"
                    if (sound != null) {
                        try {
                            if (!sound.isBlank()) {
                                val silencedBy = activity.notificationSilencedBy()
                                if (silencedBy != null) {
                                    outcome = silencedBy
                                } else {
                                    val identifier = activity.resources
                                        .getIdentifier(sound, "raw", activity.packageName)
                                    if (identifier != 0) {
                                        val player = MediaPlayer()
                                        // The player is stored before setup, so if any later step
                                        // throws, stopSoundPreview in the catch releases this same
                                        // player.
                                        activity.mediaPlayer = player
                                        player.setAudioAttributes(
                                            AudioAttributes.Builder()
                                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                                .build()
                                        )
                                        // The descriptor is closed by use once setDataSource
                                        // returns. The player keeps its own access to the data.
                                        activity.resources.openRawResourceFd(identifier).use { descriptor ->
                                            player.setDataSource(
                                                descriptor.fileDescriptor,
                                                descriptor.startOffset,
                                                descriptor.length
                                            )
                                        }
                                        player.setOnCompletionListener(CompletionListener(1, activity))
                                        player.setOnErrorListener(ErrorListener(1, activity))
                                        // Preparation is synchronous, so start runs only after the
                                        // player is ready. Completion and error listeners are
                                        // attached before playback begins.
                                        player.prepare()
                                        player.start()
                                        outcome = "played"
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            activity.stopSoundPreview()
                        }
                    }
                    result.success(outcome)
                }
                "openChannelNotificationSettings" -> {
                    val opened = try {
                        val channelId = call.argument<String>("channelId")
                        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                        // The per-channel screen needs API 26, a non-blank id and an existing
                        // channel. In any other case, or on an exception, the reply comes from the
                        // app-level settings screen instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelId != null && !channelId.isBlank() &&
                            manager?.getNotificationChannel(channelId) != null
                        ) {
                            activity.startActivity(
                                Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                                    .putExtra("android.provider.extra.APP_PACKAGE", activity.packageName)
                                    .putExtra("android.provider.extra.CHANNEL_ID", channelId)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                            true
                        } else {
                            activity.openAppNotificationSettings()
                        }
                    } catch (e: Exception) {
                        activity.openAppNotificationSettings()
                    }
                    result.success(opened)
                }
                "installTimes" -> {
                    val times: Any? = try {
                        // From API 33 the flags overload is used. Both times are reported in
                        // milliseconds since the epoch, and a failed lookup replies null.
                        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            activity.packageManager.getPackageInfo(
                                activity.packageName, PackageManager.PackageInfoFlags.of(0L)
                            )
                        } else {
                            activity.packageManager.getPackageInfo(activity.packageName, 0)
                        }
                        mapOf(
                            "firstInstallTime" to packageInfo.firstInstallTime,
                            "lastUpdateTime" to packageInfo.lastUpdateTime
                        )
                    } catch (e: Exception) {
                        null
                    }
                    result.success(times)
                }
                else -> result.notImplemented()
            }
        }

        @JvmStatic
        fun postReferrerResult(
            activity: MainActivity,
            done: Ref.BooleanRef,
            listener: PermissionListener,
            client: InstallReferrerClient,
            referrerResult: Map<*, *>
        ) {
            // The result task runs on the UI thread with the shared done flag, so the reply is
            // delivered only once.
            activity.runOnUiThread(ReferrerResultTask(3, done, listener, referrerResult, client))
        }

        @JvmStatic
        fun referrerFailure(reason: String): Map<String, Any?> {
            return mapOf(
                "ok" to false,
                "referrer" to null,
                "click_at" to null,
                "install_begin_at" to null,
                "reason" to reason
            )
        }
    }
}
