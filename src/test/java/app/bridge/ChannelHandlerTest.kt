/*
 * Exercises ChannelHandler across its kinds under Robolectric: object creation with or without a
 * constructor, log uploads to a local HTTP server, event-store maintenance, job scheduling, and
 * the reply paths for key events, credentials, billing, sign-in and alternative billing. Each test
 * builds a ChannelHandler from a kind number and a wrapped object, calls one method and checks
 * what reaches a callback, the database or the server, usually by gathering results into a list
 * and comparing them in order.
 */
package app.bridge

import actions.*
import android.app.job.JobScheduler
import android.database.DatabaseUtils.longForQuery
import authorization.*
import billing.*
import billing.ProductType.*
import callbacks.*
import cct.*
import channels.*
import components.ComponentContainer
import com.sun.net.httpserver.*
import consumers.*
import credentials.*
import encoders.*
import engine.*
import handlers.*
import java.net.*
import java.util.Vector
import java.util.zip.*
import json.*
import model.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import persistence.*
import purchases.*
import requests.*
import results.*
import scheduling.*
import signin.*
import tasks.*
import upload.*

@RunWith(RobolectricTestRunner::class)
class ChannelHandlerTest {
    // Plain has a default constructor, Boom's constructor fails, and NoArg has no zero-argument
    // constructor but does have a field initializer.
    class Plain
    class Boom { init { check(false) { "boom" } } }
    class NoArg(val x: Int) { var s: String? = "set" }

    // A getter, so each access asks Robolectric for the current application.
    private val app get() = RuntimeEnvironment.getApplication()

    // Builds a fresh handler and JSON encoder per call, so each send is independent; k becomes the
    // X-Goog-Api-Key header checked below.
    private fun send(u: String, b: LogBatch, k: String? = null) =
        ChannelHandler(0, CctTransportBackend(5000, DataEncoder(JsonEncoderConfig(LogBatch.encoders, emptyMap()))))
            .send(HttpRequest(URL(u), b, k))

    // Expected response with status c, wait w and redirect l; note the argument order differs from
    // UploadResponse's.
    private fun r(c: Int, w: Long = 0, l: URL? = null) = UploadResponse(c, l, w)

    /** Construction and its failures. */
    @Test fun create() {
        // Kind 0 wraps a constructor, and each create call builds a new instance.
        val a = ChannelHandler(0, Plain::class.java.getDeclaredConstructor())
        assertNotSame(a.create() as Plain, a.create())
        // A throwing constructor surfaces as a RuntimeException naming the constructor, with the
        // thrown error as its cause.
        val e = assertThrows(RuntimeException::class.java) { ChannelHandler(0, Boom::class.java.getDeclaredConstructor()).create() }
        assertEquals("Failed to invoke constructor 'app.bridge.ChannelHandlerTest\$Boom()' with no args", e.message)
        assertEquals("boom", e.cause!!.message)
        // Kind 1 wraps a class and skips its constructor, so the initializer never runs and s
        // stays null.
        assertNull((ChannelHandler(1, NoArg::class.java).create() as NoArg).s)
        // An interface cannot be allocated, and the message names it.
        assertTrue(assertThrows(RuntimeException::class.java) { ChannelHandler(1, Runnable::class.java).create() }
            .message!!.contains("java.lang.Runnable"))
    }

    /** Upload request and answers. */
    @Test fun send() {
        val seen = Vector<List<String?>>()
        // Port 0 lets the system pick a free port, read back below from s.address.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Records the three headers, the method and the gunzipped body of every request, so each
        // request body is expected to be gzip-compressed.
        s.createContext("/") { x ->
            seen += listOf("Content-Encoding", "Content-Type", "X-Goog-Api-Key").map { x.requestHeaders.getFirst(it) } +
                x.requestMethod + GZIPInputStream(x.requestBody).reader().readText()
            // A response length of 0 means chunked transfer, so a body of any length can follow.
            val out = { c: Int -> x.sendResponseHeaders(c, 0); x.responseBody }
            when (x.requestURI.path) {
                "/gz" -> {
                    x.responseHeaders["Content-Encoding"] = "gzip"
                    // The wait is sent as a quoted string here, and 250 must still be read from
                    // it.
                    GZIPOutputStream(out(200)).use { it.write("""{"nextRequestWaitMillis":"250"}""".toByteArray()) }
                }
                "/plain" -> out(200).write("""{"nextRequestWaitMillis":42}""".toByteArray())
                "/moved" -> { x.responseHeaders["Location"] = "http://127.0.0.1/n"; out(302) }
                else -> out(404)
            }
            x.close()
        }
        s.start()
        try {
            val u = "http://127.0.0.1:${s.address.port}/"
            val b = LogBatch(listOf(LogEvent(1, "a", "p"), LogEvent(2, "b", null), LogEvent(3, "c", 7)))
            // With key k, the gzip reply gives wait 250, the plain reply 42, the 302 carries its
            // Location, and an unknown path gives 404 with wait 0.
            assertEquals(r(200, 250), send(u + "gz", b, "k"))
            assertEquals(r(200, 42), send(u + "plain", b))
            assertEquals(r(302, 0, URL("http://127.0.0.1/n")), send(u + "moved", b))
            assertEquals(r(404), send(u + "x", b))
            // The root path would get 404 from the server, so the expected 400 has to come from
            // the handler itself when the batch holds a plain object.
            assertEquals(r(400), send(u, LogBatch(listOf(Any()))))
            // The first request carries gzip, the JSON content type, key k and POST, and a null
            // payload stays null in the body.
            assertEquals(listOf("gzip", "application/json", "k", "POST", """{"logRequest":[{"eventTimeMs":1,"source":"a",""" +
                """"payload":"p"},{"eventTimeMs":2,"source":"b","payload":null},{"eventTimeMs":3,"source":"c","payload":7}]}"""), seen[0])
            // The second send passed no key, so that header is absent.
            assertNull(seen[1][2])
        } finally {
            s.stop(0)
        }
        // The port of a just-closed ServerSocket has no listener, and the failed connection is
        // expected to map to 500.
        assertEquals(r(500), send("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/", LogBatch(listOf())))
    }

    /** Metrics reset. */
    @Test fun metricsReset() {
        // now is 1 while EventStore is built, then 1234 for every later clock read.
        var now = 1L
        val st = EventStore(app, Clock { now }).also { now = 1234 }
        val db = st.getDatabase()
        // Inserts three rows: (s0, 0, 1), (s1, 1, 2) and (s2, 2, 3).
        repeat(3) { db.execSQL("INSERT INTO log_event_dropped VALUES (?, ?, ?)", arrayOf("s$it", it, it + 1)) }
        // Kind 28 over an Uploader must empty the dropped-event table and stamp the last metrics
        // upload with the clock's 1234.
        ChannelHandler(28, Uploader(st)).runTasks()
        assertEquals(0L, longForQuery(db, "SELECT count(*) FROM log_event_dropped", null))
        assertEquals(1234L, longForQuery(db, "SELECT last_metrics_upload_ms FROM global_log_event_state", null))
    }

    /** One job per context. */
    @Test fun reschedule() {
        val st = EventStore(app)
        val js = app.getSystemService(JobScheduler::class.java)!!
        // Kind 5 schedules work per stored transport context; with none stored, no job is pending.
        val run = { ChannelHandler(5, PigeonRequest(st, WorkScheduler(app), null, null)).runTasks() }
        run()
        assertEquals(0, js.allPendingJobs.size)
        for (i in 1..3) st.getDatabase().execSQL("INSERT INTO transport_contexts VALUES (null, ?, ?)", arrayOf("b$i", i))
        run()
        // Three contexts give three pending jobs, each with attemptNumber 1.
        assertEquals(List(3) { 1 }, js.allPendingJobs.map { it.extras.getInt("attemptNumber") })
    }

    /** Component target. */
    @Test fun target() = Any().let { assertSame(it, ChannelHandler(3, it).getTarget(ComponentContainer())) }

    /** Key-event reply. */
    @Test fun onHandled() {
        val got = mutableListOf<Boolean>()
        // Kind 1 wraps a kind-0 callback handler; only a JSON object whose handled is true gives
        // true, while null or a missing key gives false.
        val h = ChannelHandler(1, ChannelHandler(0, BooleanCallback { got += it }))
        listOf(JSONObject("{\"handled\":true}"), null, JSONObject()).forEach { h.onHandled(it) }
        assertEquals(listOf(true, false, false), got)
    }

    /** Result callback per kind. */
    @Test fun onResult() {
        val got = mutableListOf<Any?>()
        val f = { r: Any? -> got += r; Unit }
        // Each kind is paired with its callback type and onResult passes its argument through,
        // here the kind itself, so the collected order shows every pairing fired.
        listOf(5 to CredentialSuccessHandler(f), 6 to CredentialResultHandler(f), 7 to CredentialResponseHandler(f),
            9 to ResultAction(f), 11 to ResultConsumer(f), 4 to ResultHandler(f))
            .forEach { (k, t) -> ChannelHandler(k, t).onResult(k) }
        assertEquals(listOf(5, 6, 7, 9, 11, 4), got)
    }

    /** Billing replies, authorize error. */
    @Test fun billingReplies() {
        val got = mutableListOf<Result<Any?>>()
        val h = ChannelHandler(0, ResultCallback { got += it })
        val br = BillingResponse(3, "m")
        // The same code 3 and message m are fed to four callbacks, expected as four successes in
        // call order.
        h.authorize(br)
        h.requestBilling(br)
        h.onPurchaseCancel(br)
        h.onPurchaseList(br, listOf(Purchase("o", listOf("p"), "t", 1), Purchase(null, listOf(), "u", 2)))
        val pb = PlatformBillingResult(3, "m")
        // Purchases map one-to-one to platform purchases, and a null order id stays null.
        val pp = listOf(PlatformPurchase("o", listOf("p"), "t", 1), PlatformPurchase(null, listOf(), "u", 2))
        assertEquals(listOf(pb, BillingRequestResponse(pb, ""), PurchaseCancelResponse(pb, ""), PurchasesResponse(pb, pp))
            .map { Result.success(it) }, got)
        // An authorize error arrives as a failure carrying AUTHORIZE_FAILURE and the exception's
        // message.
        h.onAuthorizeError(Exception("nope"))
        val e = got.last().exceptionOrNull() as AuthorizationError
        assertEquals(ErrorCode.AUTHORIZE_FAILURE to "nope", e.code to e.message)
    }

    /** Sign-in replies. */
    @Test fun onMethodReply() {
        // Runs one reply with kind k and pending-reply type t, returning what Reply received: the
        // value, then the list's s.
        fun reply(k: Int, t: Int, v: Any?, e: Exception? = null): List<Any?> {
            var out = listOf<Any?>()
            ChannelHandler(k, PendingReply(t, mutableListOf("s"), Reply { out = it.toList() })).onMethodReply(PendingTask(v, e))
            return out
        }
        val a = AccountData("e", "i", null)
        assertEquals(listOf(a, "s"), reply(0, 3, a))
        assertEquals(listOf(listOf(1), "s"), reply(0, 4, listOf(1)))
        assertEquals(listOf(TokenData("t"), "s"), reply(0, 0, TokenData("t")))
        // Kind 13 replies null in place of the value for types 0 and 3.
        for (t in listOf(0, 3)) assertEquals(listOf(null, "s"), reply(13, t, a))
        // An exception puts its message in the second slot for both kinds.
        for (k in listOf(0, 13)) assertEquals("x", reply(k, 3, null, Exception("x"))[1])
    }

    /** Alternative billing. */
    @Test fun onPurchaseResult() {
        val m = FlutterEngine(app).dartExecutor.binaryMessenger
        var got: Any? = null
        // Registering under dartHandlers lets the test decode and capture the message sent toward
        // Dart.
        m.dartHandlers["dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling"] =
            MessageHandler { msg, r -> got = BillingCodec.decodeMessage(msg); r(listOf(null)) }
        val h = ChannelHandler(2, CallbackApi(m))
        val e = UserChoiceDetails(JSONObject().put("originalExternalTransactionId", "").put("externalTransactionToken", "tok"),
            arrayListOf(ProductEntry("a", "o1", "subs"), ProductEntry("b", null, "inapp"), ProductEntry("c", null, "weird")))
        h.onPurchaseResult(e)
        // subs maps to SUBS and inapp to INAPP, and the unknown type weird falls back to INAPP.
        val p = listOf(SelectedProduct("a", "o1", SUBS), SelectedProduct("b", null, INAPP), SelectedProduct("c", null, INAPP))
        // The empty original transaction id arrives as null.
        assertEquals(listOf(AlternativeBillingDetails(null, "tok", p)), got)
        // With the Dart handler removed, the second call is expected to complete without throwing.
        m.dartHandlers.clear()
        h.onPurchaseResult(e)
    }
}
