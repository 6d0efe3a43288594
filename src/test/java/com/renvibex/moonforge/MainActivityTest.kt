/*
 * Drives MainActivity through Host. It sends calls into the moonforge channels as the Dart side
 * would, then checks the reply envelopes and the Android state Robolectric records: window flags,
 * started intents, permission requests, media players, the clipboard and the default
 * uncaught-exception handler. Each test gets a fresh Host from setUp. A test that first changes
 * process-wide state, such as the default exception handler, builds another Host afterwards so
 * MainActivity sees that state at launch. Host.send idles the main looper before reading the
 * reply, so an answer from a posted task still arrives, while a call that is never answered reads
 * as Host.NONE.
 */
package com.renvibex.moonforge

import android.Manifest
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.view.MotionEvent
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.util.DataSource
import platform.CrashHandler
import platform.GuardedWebViewClient
import platform.TouchTracker
import referrer.InstallReferrerClient
import referrer.InstallReferrerResponse
import referrer.ReferrerDetails
import webview.WebViewHost
import webview.WebViewPlugin

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Reassigned inside a test when the activity must be relaunched, either after process-wide
     * state changes or after the first activity is finishing.
     */
    private lateinit var host: Host
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // TouchTracker's samples and write index are reached through the class itself, so they
        // outlive each activity and are reset here; otherwise touches from an earlier test would
        // still show up in touchSamples.
        TouchTracker.samples.fill(null)
        TouchTracker.index = 0
        host = Host()
    }

    /**
     * Goes through Host.call, which takes single() of the reply list, so an error envelope or a
     * not-implemented null fails the test with an exception instead of returning a value.
     */
    private fun updates(method: String, arguments: Map<String, Any?>? = null) = host.call("moonforge/updates", method, arguments)
    private fun notifications(method: String, arguments: Map<String, Any?>? = null) =
        host.call("moonforge/notifications", method, arguments)
    /**
     * Each read takes the next intent off Robolectric's queue of started activities; null means
     * nothing more was started.
     */
    private fun nextStarted(): Intent? = shadowOf(host.activity).nextStartedActivity

    @Test
    fun launchSecuresWindowInstallsCrashHandlerAndAnswersEveryChannel() {
        // A handler that can be recognized is installed before the Host below is built, so the
        // CrashHandler that MainActivity installs can be checked to have kept it as previous.
        val previous = Thread.UncaughtExceptionHandler { _, _ -> }
        Thread.setDefaultUncaughtExceptionHandler(previous)
        host = Host()
        // The secure flag is already set at launch, before any setSecureScreen call.
        assertTrue(host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertSame(previous, (Thread.getDefaultUncaughtExceptionHandler() as CrashHandler).previous)
        // One known method per channel. A List reply shows the channel is registered and answered
        // with a success or error envelope rather than null.
        val known = mapOf(
            "moonforge/crashes" to "takeLastCrash", "moonforge/notifications" to "installTimes",
            "moonforge/comms" to "setExitToBackground", "moonforge/clipboard" to "paste",
            "moonforge/network" to "connectionType", "moonforge/device_checks" to "touchSamples",
            "moonforge/gov_speech" to "cancel", "moonforge/updates" to "sdkInt", "moonforge/comms_audio" to "listen",
        )
        for ((channel, method) in known) {
            assertTrue(channel, host.send(channel, method) is List<*>)
            // Every channel but comms_audio must answer an unknown method with null, the
            // not-implemented envelope; comms_audio's reply to one is not asserted.
            if (channel != "moonforge/comms_audio") assertNull(channel, host.send(channel, "nosuch"))
        }
        // sdkInt reports the SDK level Robolectric runs the activity under, expected here to be
        // 35.
        assertEquals(35, updates("sdkInt"))
    }

    @Test
    fun backAtRootFinishesUnlessExitToBackground() {
        // SystemNavigator.pop on flutter/platform finishes the activity by default.
        host.send("flutter/platform", "SystemNavigator.pop")
        assertTrue(host.activity.isFinishing)
        // A new activity is needed because the first one is already finishing.
        host = Host()
        assertEquals(true, host.call("moonforge/comms", "setExitToBackground", mapOf("enabled" to true)))
        host.send("flutter/platform", "SystemNavigator.pop")
        // With exit-to-background on, the same pop moves the task back and leaves the activity
        // running.
        assertTrue(shadowOf(host.activity).isTaskMovedToBack)
        assertFalse(host.activity.isFinishing)
    }

    @Test
    fun engineCleanupDetachesAndDisposesAudioAndSpeech() {
        // Every data source is given media info of 1000 ms duration with no preparation delay, so
        // the shadow MediaPlayer can prepare and the preview reports played.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        audible()
        assertEquals("played", notifications("previewNotificationSound", mapOf("sound" to "notification_chime")))
        // The handler is kept before teardown because the activity's field is nulled on destroy.
        val speech = host.activity.speechHandler!!
        // Tearing down to destroy runs the engine cleanup. Both audio and speech channels lose
        // their handlers, so the sends come back NO_HANDLER, and the activity's audio, speech and
        // media fields are cleared.
        host.controller.pause().stop().destroy()
        assertSame(Host.NO_HANDLER, host.send("moonforge/comms_audio", "listen"))
        assertSame(Host.NO_HANDLER, host.send("moonforge/gov_speech", "begin", mapOf("locale" to "en-US")))
        assertNull(host.activity.audioHandler)
        assertNull(host.activity.speechHandler)
        assertNull(host.activity.mediaPlayer)
        // The speech handler's executor is shut down, not only dropped from the field.
        assertTrue(speech.executor.isShutdown)
    }

    @Test
    fun crashIsKeptHandedOnAndTakenOnce() {
        val seen = ArrayList<Throwable>()
        // This handler is set before Host is built, so CrashHandler records it as previous and
        // hands each crash on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen.add(e) }
        host = Host()
        val boom = IllegalStateException("boom")
        // Calls whatever handler is now the default, which the previous test shows is the
        // CrashHandler.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
        // The crash reaches the earlier handler exactly once.
        assertEquals(listOf(boom), seen)
        val crash = host.call("moonforge/crashes", "takeLastCrash") as Map<*, *>
        assertEquals("java.lang.IllegalStateException", crash["type"])
        assertEquals("boom", crash["message"])
        assertTrue((crash["stack"] as String).contains("boom"))
        // A second take returns null, so a crash is removed once it has been taken.
        assertNull(host.call("moonforge/crashes", "takeLastCrash"))
    }

    @Test
    fun notificationSettingsScreens() {
        // With no channel id, the app-level notification settings screen is started.
        assertEquals(true, notifications("openSystemNotificationSettings"))
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", nextStarted()!!.action)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // The channel must exist in NotificationManager to get the channel-level screen, with the
        // id in the CHANNEL_ID extra.
        manager.createNotificationChannel(NotificationChannel("news", "News", NotificationManager.IMPORTANCE_DEFAULT))
        assertEquals(true, notifications("openChannelNotificationSettings", mapOf("channelId" to "news")))
        val intent = nextStarted()!!
        assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS", intent.action)
        assertEquals("news", intent.getStringExtra("android.provider.extra.CHANNEL_ID"))
        // An id that names no existing channel falls back to the app-level screen.
        notifications("openChannelNotificationSettings", mapOf("channelId" to "missing"))
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", nextStarted()!!.action)
    }

    /**
     * Normal ringer mode and notification volume 5 put notifications in a state where the test
     * expects no ringer or volume silencing. The manager is returned so a test can lower the
     * volume again.
     */
    private fun audible(): AudioManager {
        val audio = app.getSystemService(AudioManager::class.java)!!
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
        return audio
    }

    @Test
    fun silencedByRingerVolumeOrDoNotDisturb() {
        val audio = audible()
        // null means nothing silences notifications.
        assertNull(notifications("notificationSilencedBy"))
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0)
        assertEquals("muted", notifications("notificationSilencedBy"))
        audible()
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // Policy access is granted first because the shadow NotificationManager refuses
        // interruption-filter changes without it.
        shadowOf(manager).setNotificationPolicyAccessGranted(true)
        // The priority-only interruption filter reports dnd.
        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        assertEquals("dnd", notifications("notificationSilencedBy"))
        // With do-not-disturb still on, vibrate mode reports muted, so the ringer check wins over
        // dnd.
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        assertEquals("muted", notifications("notificationSilencedBy"))
        // When notifications are silenced, a preview answers muted instead of playing.
        assertEquals("muted", notifications("previewNotificationSound", mapOf("sound" to "notification_chime")))
    }

    @Test
    fun soundPreviewPlaysReplacesAndReleases() {
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1000, 0) }
        audible()
        val preview = mapOf("sound" to "notification_chime")
        assertEquals("played", notifications("previewNotificationSound", preview))
        // A second preview replaces the player and releases the first one; after release, the
        // shadow shows it in the END state.
        val first = host.activity.mediaPlayer!!
        assertEquals("played", notifications("previewNotificationSound", preview))
        assertNotSame(first, host.activity.mediaPlayer)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        // Stopping answers true and clears the player.
        assertEquals(true, notifications("stopNotificationSoundPreview"))
        assertNull(host.activity.mediaPlayer)
        // A blank sound name and a name that matches no sound both answer failed.
        assertEquals("failed", notifications("previewNotificationSound", mapOf("sound" to " ")))
        assertEquals("failed", notifications("previewNotificationSound", mapOf("sound" to "no_such_sound")))
        // A player is also cleared by its own completion and error listeners, as the next four
        // calls show.
        notifications("previewNotificationSound", preview)
        shadowOf(host.activity.mediaPlayer!!).invokeCompletionListener()
        assertNull(host.activity.mediaPlayer)
        notifications("previewNotificationSound", preview)
        shadowOf(host.activity.mediaPlayer!!).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertNull(host.activity.mediaPlayer)
        notifications("previewNotificationSound", preview)
        // The player is already cleared once the activity is paused and stopped; destroy is not
        // needed for that.
        host.controller.pause().stop()
        assertNull(host.activity.mediaPlayer)
    }

    @Test
    fun installTimesInMillis() {
        // Robolectric's stored PackageInfo for the app is edited in place, so installTimes reads
        // these values.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.firstInstallTime = 1_700_000_000_000
        info.lastUpdateTime = 1_700_000_500_000
        // Both times come back unchanged as Long milliseconds.
        assertEquals(
            mapOf("firstInstallTime" to 1_700_000_000_000, "lastUpdateTime" to 1_700_000_500_000),
            notifications("installTimes"),
        )
    }

    @Test
    fun permissionRequestsAnswerTheirOwnCallers() {
        // Once the permission is granted, the reply comes at once with no system request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("granted", host.call("moonforge/comms", "requestMicrophonePermission"))
        // Both permissions are denied, so a microphone request has to go to the system and its
        // reply waits for the result.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        var audio: Any? = Host.NONE
        // The call is sent directly, not through Host.send, so its reply slot can be checked while
        // the request is still open.
        host.messenger.sendFromDart("moonforge/comms", channels.MethodCall("requestMicrophonePermission", null)) { audio = it }
        // Robolectric records the request the activity made; its request code links the later
        // result to the parked microphone caller.
        val request = shadowOf(host.activity).lastRequestedPermission
        assertEquals(MainActivity.AUDIO_PERMISSION_REQUEST_CODE, request.requestCode)
        // Android answers a second request at once while one is open: only the Bluetooth caller hears it.
        assertEquals(listOf("blocked"), host.send("moonforge/comms", "requestBluetoothPermission"))
        assertSame(Host.NONE, audio)
        // -1 is PackageManager.PERMISSION_DENIED. Feeding it back answers the microphone caller
        // with a denied success envelope.
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        assertEquals(listOf("denied"), audio)
    }

    /**
     * Builds a one-finger, full-pressure event at the given time and dispatches it through the
     * activity as a real touch would be. flags is MotionEvent's last obtain argument, and history
     * adds that many batched historical points.
     */
    private fun touch(action: Int, time: Long, flags: Int = 0, history: Int = 0) {
        val properties = arrayOf(MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_FINGER })
        val coords = arrayOf(MotionEvent.PointerCoords().apply { pressure = 1f })
        val event = MotionEvent.obtain(0, time, action, 1, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, flags)
        repeat(history) { event.addBatch(time, coords, 0) }
        host.activity.dispatchTouchEvent(event)
    }

    @Test
    fun touchesMakeSamplesInARing() {
        // Down at 100 with flag 1, a move with 3 history points (4 points), a plain move (1), and
        // up at 130 with flag 2 make one sample: start 100, end 130, moveCount 5 and flags 1 or 2
        // = 3.
        touch(MotionEvent.ACTION_DOWN, 100, flags = 1)
        touch(MotionEvent.ACTION_MOVE, 110, history = 3)
        touch(MotionEvent.ACTION_MOVE, 120)
        touch(MotionEvent.ACTION_UP, 130, flags = 2)
        val sample = (host.call("moonforge/device_checks", "touchSamples") as List<*>).single() as Map<*, *>
        assertEquals(100L, sample["startTime"])
        assertEquals(130L, sample["endTime"])
        assertEquals(5, sample["moveCount"])
        assertEquals(3, sample["flags"])
        // Each down starts a new sample even without an up. With 97 samples made, the first (start
        // 100) is pushed out, so the ring holds 96 and touchSamples lists them oldest first, 1001
        // through 1096.
        for (i in 1..96) touch(MotionEvent.ACTION_DOWN, 1000L + i)
        val ring = host.call("moonforge/device_checks", "touchSamples") as List<*>
        assertEquals(96, ring.size)
        assertEquals(1001L, (ring.first() as Map<*, *>)["startTime"])
        assertEquals(1096L, (ring.last() as Map<*, *>)["startTime"])
    }

    @Test
    fun clipboardCopiesAndPastes() {
        // Copy answers true and puts the text on the system clipboard, where paste reads it back.
        assertEquals(true, host.call("moonforge/clipboard", "copy", mapOf("text" to "moon")))
        assertEquals("moon", host.call("moonforge/clipboard", "paste"))
        // A copy with no text answers false and leaves the earlier clip in place.
        assertEquals(false, host.call("moonforge/clipboard", "copy", mapOf()))
        assertEquals("moon", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun connectionTypeFromActiveNetwork() {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        // Capabilities carrying only the Wi-Fi transport, attached to the active network, give
        // wifi.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
        assertEquals("wifi", host.call("moonforge/network", "connectionType"))
        // After the active network info is cleared, the reply is none.
        shadowOf(manager).setActiveNetworkInfo(null)
        assertEquals("none", host.call("moonforge/network", "connectionType"))
    }

    @Test
    fun deviceFacts() {
        // The WebView package and version come from the shadow's current WebView package.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "130.0" })
        assertEquals(mapOf("package" to "com.android.webview", "versionName" to "130.0"), updates("webViewInfo"))
        assertEquals(android.os.Build.FINGERPRINT, updates("buildFingerprint"))
        assertEquals(android.os.Build.SUPPORTED_ABIS.toList(), updates("supportedAbis"))
        shadowOf(host.activity).setInMultiWindowMode(true)
        assertEquals(true, updates("isInMultiWindowMode"))
        // androidId reads the value stored in Settings.Secure.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals("a1b2", updates("androidId"))
        // With no install source recorded, the reply is null; after setInstallSourceInfo, the
        // installing package is reported.
        assertNull(updates("installerPackage"))
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        assertEquals("com.android.vending", updates("installerPackage"))
    }

    @Test
    fun screenFlags() {
        // This is a lambda so the window attributes are read fresh after each call.
        val flags = { host.activity.window.attributes.flags }
        updates("setSecureScreen", mapOf("on" to false))
        assertEquals(0, flags() and WindowManager.LayoutParams.FLAG_SECURE)
        // With no on argument, setSecureScreen turns its flag on while keepScreenOn turns its flag
        // off, as the two checks show.
        updates("setSecureScreen", mapOf())
        assertTrue(flags() and WindowManager.LayoutParams.FLAG_SECURE != 0)
        updates("keepScreenOn", mapOf("on" to true))
        assertTrue(flags() and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        updates("keepScreenOn", mapOf())
        assertEquals(0, flags() and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun shareStartsAChooserForText() {
        // The text travels as EXTRA_TEXT on the intent wrapped inside the chooser.
        assertEquals(true, updates("share", mapOf("text" to "hi")))
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("hi", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
        // Blank or missing text answers false, and nextStarted returning null shows that neither
        // call started anything.
        assertEquals(false, updates("share", mapOf("text" to " ")))
        assertEquals(false, updates("share"))
        assertNull(nextStarted())
    }

    @Test
    fun storeListingFallsBackToTheWeb() {
        // By default Robolectric starts the market: intent without checking whether anything
        // handles it.
        assertEquals(true, updates("openStoreListing"))
        assertEquals("market://details?id=com.renvibex.moonforge", nextStarted()!!.dataString)
        // With checkActivities on, an intent that nothing resolves can no longer be started, so
        // the market: link fails. Only the registered https listing resolves, and that is what
        // gets started.
        shadowOf(app).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.renvibex.moonforge"))
        shadowOf(app.packageManager).addResolveInfoForIntent(
            web, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "web"; name = "web.Browser" } },
        )
        assertEquals(true, updates("openStoreListing"))
        assertEquals(web.dataString, nextStarted()!!.dataString)
    }

    @Test
    fun apkInstallForFilesUnderTheUpdatesRoot() {
        // The file is never created; only its path has to lie under the cache directory's updates
        // root for the FileProvider mapping.
        val apk = java.io.File(app.cacheDir, "updates/moonforge-2.apk")
        assertEquals(true, updates("installApk", mapOf("path" to apk.path)))
        val intent = nextStarted()!!
        // The URI is built from the provider authority, the root's name, and the path below that
        // root.
        assertEquals("content://com.renvibex.moonforge.updates/updates/moonforge-2.apk", intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // A path outside the root and a missing path both answer false.
        assertEquals(false, updates("installApk", mapOf("path" to java.io.File(app.cacheDir, "other.apk").path)))
        assertEquals(false, updates("installApk"))
    }

    @Test
    fun installReferrerFromThePlayStoreOnly() {
        assertEquals("not_play", (updates("installReferrer") as Map<*, *>)["reason"])
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        // The referrer client's answer for the next connection is set through its static fields.
        InstallReferrerClient.responseCode = InstallReferrerResponse.OK
        InstallReferrerClient.details = ReferrerDetails("utm_source=moon", 1_700_000_000, 1_700_000_100)
        // Both referrer times are multiplied by 1000, so 1_700_000_000 comes back as
        // 1_700_000_000_000, and reason is null on success.
        assertEquals(
            mapOf("ok" to true, "referrer" to "utm_source=moon", "click_at" to 1_700_000_000_000,
                "install_begin_at" to 1_700_000_100_000, "reason" to null),
            updates("installReferrer"),
        )
        InstallReferrerClient.responseCode = InstallReferrerResponse.FEATURE_NOT_SUPPORTED
        assertEquals("not_supported", (updates("installReferrer") as Map<*, *>)["reason"])
        // SERVICE_UNAVAILABLE, followed by a disconnect on a listener built directly, must still
        // produce exactly one reply: a success envelope holding the unavailable failure map.
        InstallReferrerClient.responseCode = InstallReferrerResponse.SERVICE_UNAVAILABLE
        val replies = ArrayList<Any?>()
        val done = Ref.BooleanRef()
        val client = InstallReferrerClient(host.activity)
        val listener = platform.InstallReferrerListener(client, host.activity, done, plugin.MethodResultReply { replies.add(it) })
        client.startConnection(listener)
        listener.onInstallReferrerServiceDisconnected()
        host.idle()
        assertEquals(listOf(listOf(MainActivity.referrerFailure("unavailable"))), replies)
    }

    @Test
    fun storyRendererLossReachesTheDartSide() {
        // A plain client is set first so that replacing it with GuardedWebViewClient can be seen.
        val view = WebView(host.activity).apply { webViewClient = android.webkit.WebViewClient() }
        val plugin = host.activity.flutterEngine!!.pluginRegistry.plugins[WebViewPlugin::class.java] as WebViewPlugin
        (plugin.registrar.instanceManager as WebViewHost).addInstance(view, 7)
        host.listen("moonforge/story")
        assertEquals(true, updates("guardStoryRenderer", mapOf("id" to 7)))
        val client = view.webViewClient as GuardedWebViewClient
        // A Long id finds the same view, and guarding it twice keeps the existing guard client
        // instead of wrapping it again.
        assertEquals(true, updates("guardStoryRenderer", mapOf("id" to 7L)))
        assertSame(client, view.webViewClient)
        // An unknown id or a missing id answers false.
        assertEquals(false, updates("guardStoryRenderer", mapOf("id" to 8)))
        assertEquals(false, updates("guardStoryRenderer"))
        // Returning true tells WebView the app handled the renderer loss. The client also sends
        // storyRendererGone, with the id as a Long, to the story channel.
        assertTrue(client.onRenderProcessGone(view, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        val (channel, message) = host.received.single()
        assertEquals("moonforge/story", channel)
        assertEquals("storyRendererGone", (message as channels.MethodCall).method)
        assertEquals(mapOf("id" to 7L), message.arguments)
    }
}
