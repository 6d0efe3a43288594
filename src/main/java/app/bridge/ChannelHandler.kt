/*
 * Routes many unrelated callback interfaces through one class: kind picks the behaviour where a
 * method checks it, and target carries the object each branch casts and acts on. Reflective
 * instance creation, database cleanup and rescheduling, key-event JSON replies, credential and
 * billing results, sign-in task replies, a gzip JSON HTTP upload and speech method calls each
 * unwrap target to a different type. A kind/target pair must therefore match the branch that will
 * run, or a cast fails at call time. Methods that never look at kind cast target directly, so an
 * instance is only usable for the interfaces its target type fits.
 */
package app.bridge

import actions.ResultAction
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import authorization.AuthorizationError
import authorization.AuthorizationResults
import authorization.ErrorCode
import billing.AlternativeBillingDetails
import billing.BillingRequestResponse
import billing.CallbackApi
import billing.CallbackResults
import billing.ProductType
import billing.PurchaseCancelResponse
import billing.PurchasesResponse
import billing.ReplyCallback
import billing.ReplyHandler
import billing.SelectedProduct
import callbacks.BooleanCallback
import cct.CctTransportBackend
import cct.UploadResponse
import channels.PigeonRequest
import com.google.gson.internal.reflect.ReflectionHelper
import components.ComponentContainer
import components.TargetProvider
import consumers.ResultConsumer
import conversions.BillingConverters
import credentials.CredentialResponseHandler
import credentials.CredentialResultHandler
import credentials.CredentialSuccessHandler
import encoders.EncodingException
import errors.ErrorHelper
import functional.DispatchFunction
import handlers.ResultHandler
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import json.JsonValueWriter
import logging.Logging
import messaging.HandledListener
import messaging.MethodCall
import messaging.MethodCallHandler
import messaging.MethodResult
import model.LogResponse
import org.json.JSONException
import org.json.JSONObject
import persistence.EventStore
import plugin.MethodResultReply
import purchases.BillingResponse
import purchases.UserChoiceDetails
import requests.HttpRequest
import results.ResultCallback
import scheduling.WorkScheduler
import signin.AccountData
import signin.PendingReply
import signin.TokenData
import speech.FeedTask
import speech.RecognitionSession
import speech.SessionTask
import speech.SessionTimeout
import speech.SpeechPlugin
import sync.TaskRunner
import tasks.CompleteListener
import tasks.FailureListener
import tasks.PendingTask
import tasks.ResultListener
import transport.TransportContext
import upload.Uploader

// kind selects which of the wrapped callbacks this instance stands for; target holds its state.
class ChannelHandler(
    val kind: Int,
    val target: Any?,
) : Creator, TaskRunner, TargetProvider, HandledListener,
    ResultListener<Any?>, CompleteListener, FailureListener, MethodCallHandler {

    /**
     * Kind 0 calls a no-argument Constructor reflectively and reports each failure type through
     * ErrorHelper with the constructor's description. Every other kind treats target as a Class
     * and lets InstanceAllocator produce the object without running a constructor.
     */
    override fun create(): Any? = when (kind) {
        0 -> {
            val ctor = target as Constructor<*>
            var instance: Any? = null
            try {
                instance = ctor.newInstance()
            } catch (e: InstantiationException) {
                ErrorHelper.throwFailure(
                    "Failed to invoke constructor '",
                    ReflectionHelper.constructorToString(ctor),
                    "' with no args",
                    e,
                )
            } catch (e: InvocationTargetException) {
                // The cause is passed instead of the wrapper, so the exception thrown inside the
                // constructor body is the one reported.
                ErrorHelper.throwFailure(
                    "Failed to invoke constructor '" + ReflectionHelper.constructorToString(ctor) + "' with no args",
                    e.cause,
                )
            } catch (e: IllegalAccessException) {
                ErrorHelper.throwFailure(
                    "Unexpected IllegalAccessException occurred (Gson 2.12.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                    e,
                )
            }
            instance
        }
        else -> try {
            // Any exception from the allocator is rethrown as a RuntimeException that names
            // target, with the original kept as its cause.
            InstanceAllocator.instance.allocate(target as Class<*>)
        } catch (e: Exception) {
            throw RuntimeException(
                "Unable to create instance of $target. Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                e,
            )
        }
    }

    override fun runTasks(): Any? = when (kind) {
        // Clears the dropped-event table and stamps the last metrics upload time in one
        // transaction. endTransaction in finally commits only if setTransactionSuccessful was
        // reached, so a failure in either statement leaves both tables unchanged.
        28 -> {
            val store = (target as Uploader).eventStore
            val db: SQLiteDatabase = store.getDatabase()
            db.beginTransaction()
            try {
                db.compileStatement("DELETE FROM log_event_dropped").execute()
                // The timestamp is read from the store's clock at the moment the statement is
                // built and written directly into the SQL text.
                db.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=${store.clock.getTime()}").execute()
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            null
        }
        else -> {
            // For every other kind, target bundles an EventStore and a WorkScheduler. The
            // transaction returns the contexts to reschedule, and each one is passed to schedule
            // with 1 and false.
            val request = target as PigeonRequest
            @Suppress("UNCHECKED_CAST")
            for (context in (request.primary as EventStore).inTransaction(DispatchFunction(21)) as Iterable<TransportContext>) {
                (request.secondary as WorkScheduler).schedule(context, 1, false)
            }
            null
        }
    }

    /**
     * The container argument is not used; the same target comes back whatever is passed.
     */
    override fun getTarget(container: ComponentContainer?): Any? = target

    /**
     * Two levels of wrapping: target is another ChannelHandler, and that handler's own target is
     * the BooleanCallback that receives the answer.
     */
    override fun onHandled(handled: Any?) {
        val owner = target as ChannelHandler
        // Starts as false so a null message or malformed JSON still completes the callback, with
        // false, instead of leaving it waiting.
        var isHandled = false
        if (handled != null) {
            try {
                isHandled = (handled as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        val cb = owner.target as BooleanCallback
        cb.complete(isHandled)
    }

    /**
     * Each kind forwards the same result to a different consumer type. Kinds not listed fall
     * through to ResultHandler.
     */
    override fun onResult(result: Any?) {
        when (kind) {
            5 -> CredentialProviderPlayServicesImpl.deliverSuccess(target as CredentialSuccessHandler, result)
            6 -> CredentialProviderPlayServicesImpl.deliverResult(target as CredentialResultHandler, result)
            7 -> CredentialProviderPlayServicesImpl.deliverResponse(target as CredentialResponseHandler, result)
            // Kinds 9 and 10 both go to ResultAction.
            9, 10 -> (target as ResultAction).invoke(result)
            11 -> (target as ResultConsumer).invoke(result)
            else -> (target as ResultHandler).invoke(result)
        }
    }

    /**
     * Posts the request body as gzip-compressed JSON and turns every outcome into an
     * UploadResponse. A connect or host lookup failure gives 500 and a write failure gives 400,
     * both with no redirect and zero wait. A redirect status returns its Location, any other
     * non-200 status is returned bare, and a 200 parses the wait time from the body.
     */
    @Throws(IOException::class)
    fun send(payload: HttpRequest): UploadResponse {
        val transport = target as CctTransportBackend
        val url = payload.url
        val tag = Logging.getTag("CctTransportBackend")
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", url))
        }
        val http = url.openConnection() as HttpURLConnection
        // Connect timeout is a fixed 30 seconds; the read timeout comes from the transport.
        http.connectTimeout = 30000
        http.readTimeout = transport.readTimeout
        http.setDoOutput(true)
        // Redirects are not followed here, so a 301, 302 or 307 reaches the status check below and
        // its Location is handed back to the caller.
        http.setInstanceFollowRedirects(false)
        http.setRequestMethod("POST")
        http.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        http.setRequestProperty("Content-Encoding", "gzip")
        http.setRequestProperty("Content-Type", "application/json")
        http.setRequestProperty("Accept-Encoding", "gzip")
        // The API key header is added only when the request carries a non-null key.
        payload.apiKey?.let { http.setRequestProperty("X-Goog-Api-Key", it) }

        try {
            // HttpURLConnection opens the connection when the output stream is requested, which is
            // why connection and host errors surface inside this try.
            val os: OutputStream? = http.getOutputStream()
            try {
                GZIPOutputStream(os).use { out ->
                    val encoder = transport.encoder
                    val body = payload.body
                    val writer = BufferedWriter(OutputStreamWriter(out))
                    val config = encoder.config
                    val jsonWriter = JsonValueWriter(
                        writer,
                        config.objectEncoders,
                        config.valueEncoders,
                        config.fallbackEncoder,
                        config.ignoreNulls,
                    )
                    jsonWriter.add(body)
                    jsonWriter.finish()
                    // The BufferedWriter is never closed, so this flush is what pushes the
                    // buffered JSON into the gzip stream before use closes it and writes the
                    // trailer. Without it the tail of the body could be lost.
                    jsonWriter.writer.flush()
                }
            } catch (e: Throwable) {
                // On failure the raw stream is still closed, and any error from closing is
                // attached as suppressed so the original exception is the one rethrown.
                if (os != null) {
                    try {
                        os.close()
                    } catch (closeError: Throwable) {
                        e.addSuppressed(closeError)
                    }
                }
                throw e
            }
            os?.close()
        } catch (e: ConnectException) {
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return UploadResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return UploadResponse(500, null, 0L)
        } catch (e: EncodingException) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return UploadResponse(400, null, 0L)
        } catch (e: IOException) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return UploadResponse(400, null, 0L)
        }

        // Reading the status waits for the server. An IOException from here is not caught and
        // reaches the caller, as the Throws annotation declares.
        val status = http.getResponseCode()
        val statusTag = Logging.getTag("CctTransportBackend")
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", status))
        }
        Logging.d("CctTransportBackend", "Content-Type: %s", http.getHeaderField("Content-Type"))
        Logging.d("CctTransportBackend", "Content-Encoding: %s", http.getHeaderField("Content-Encoding"))
        // For example, a 302 whose Location header holds an address yields UploadResponse(302,
        // that URL, 0).
        if (status == 302 || status == 301 || status == 307) {
            return UploadResponse(status, URL(http.getHeaderField("Location")), 0L)
        }
        // For example, a 503 yields UploadResponse(503, null, 0) without reading the body.
        if (status != 200) return UploadResponse(status, null, 0L)

        return http.inputStream.use { resp ->
            val stream: InputStream = if ("gzip" == http.getHeaderField("Content-Encoding")) {
                GZIPInputStream(resp)
            } else {
                resp
            }
            stream.use {
                // The success response carries the server's requested wait in milliseconds, parsed
                // from the JSON body.
                UploadResponse(status, null, LogResponse.parse(BufferedReader(InputStreamReader(it))).waitMillis)
            }
        }
    }

    /**
     * Converts the billing result to its channel form and completes the stored callback with it
     * directly.
     */
    fun authorize(billingResult: BillingResponse) {
        val provider = target as ResultCallback
        val result = BillingConverters.fromBillingResult(billingResult)
        CallbackResults.complete(result, provider)
    }

    /**
     * Same conversion, wrapped in a BillingRequestResponse with an empty string as its second
     * field.
     */
    fun requestBilling(billingResult: BillingResponse) {
        val provider = target as ResultCallback
        val result = BillingConverters.fromBillingResult(billingResult)
        CallbackResults.complete(BillingRequestResponse(result, ""), provider)
    }

    /**
     * Reports the failure with the AUTHORIZE_FAILURE code and the exception's message; the third
     * field is left null.
     */
    override fun onAuthorizeError(e: Exception) {
        AuthorizationResults.completeWithError(
            target as ResultCallback,
            AuthorizationError(ErrorCode.AUTHORIZE_FAILURE, e.message, null),
        )
    }

    fun onPurchaseCancel(billingResult: BillingResponse) {
        val provider = target as ResultCallback
        val result = BillingConverters.fromBillingResult(billingResult)
        CallbackResults.complete(PurchaseCancelResponse(result, ""), provider)
    }

    /**
     * Both the result and the purchase list are converted before one PurchasesResponse completes
     * the callback.
     */
    fun onPurchaseList(billingResult: BillingResponse, list: List<*>) {
        val provider = target as ResultCallback
        val result = BillingConverters.fromBillingResult(billingResult)
        val purchases = BillingConverters.fromPurchaseList(list)
        CallbackResults.complete(PurchasesResponse(result, purchases), provider)
    }

    /**
     * On success the task outcome is inserted at index 0 of the pending values and the whole list
     * is sent as the reply. On failure the pending reply is failed with the task's exception.
     */
    override fun onMethodReply(task: PendingTask) {
        when (kind) {
            13 -> {
                val pending = target as PendingReply
                if (task.isSuccessful()) {
                    when (pending.type) {
                        0, 1 -> {
                            val values = pending.values
                            // Kind 13 inserts null whatever the type, so values [a, b] are replied
                            // as [null, a, b].
                            values.add(0, null)
                            pending.callback.reply(values)
                        }
                        else -> {
                            val values = pending.values
                            values.add(0, null)
                            pending.callback.reply(values)
                        }
                    }
                } else {
                    pending.fail(task.getException())
                }
            }
            else -> {
                val state = target as PendingReply
                if (task.isSuccessful()) {
                    val value = task.getResult()
                    // Type 3 expects AccountData, type 4 a list, and any other type TokenData. A
                    // result of the wrong type fails the cast before a reply is sent.
                    when (state.type) {
                        3 -> {
                            val response = value as AccountData
                            // For example, values [x] become [account, x] before the reply.
                            state.values.add(0, response)
                            state.callback.reply(state.values)
                        }
                        4 -> {
                            val args = value as List<*>
                            state.values.add(0, args)
                            state.callback.reply(state.values)
                        }
                        else -> {
                            val token = value as TokenData
                            state.values.add(0, token)
                            state.callback.reply(state.values)
                        }
                    }
                } else {
                    target as PendingReply
                    target.fail(task.getException())
                }
            }
        }
    }

    /**
     * Turns the user's alternative-billing choice into AlternativeBillingDetails and sends it over
     * the callback channel to the Dart side.
     */
    fun onPurchaseResult(response: UserChoiceDetails) {
        val api = target as CallbackApi
        val json = response.originalJson
        // optString yields an empty string for a missing key, so an absent original transaction id
        // becomes null. The token is passed on as read, even when empty.
        val transactionId = json.optString("originalExternalTransactionId").takeIf { it.isNotEmpty() }
        val token = json.optString("externalTransactionToken")

        val products = response.products
        val mapped = ArrayList<SelectedProduct>(products.size)
        for (item in products) {
            // Any product type other than "subs" is treated as INAPP.
            val productType = when (item.productType) {
                "inapp" -> ProductType.INAPP
                "subs" -> ProductType.SUBS
                else -> ProductType.INAPP
            }
            mapped.add(SelectedProduct(item.productId, item.offerToken, productType))
        }

        val details = AlternativeBillingDetails(transactionId, token, mapped)
        val handler = ReplyHandler(0, {})
        val channelName =
            "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling"
        // The details are sent as a one-element argument list on the named channel, encoded with
        // the callback API's codec.
        PigeonRequest(api.messenger, channelName, CallbackApi.codec.value, null)
            .send(listOf(details), ReplyCallback(handler, channelName, 2))
    }

    /**
     * Dispatches on the method name. Most branches answer result immediately, "support" leaves the
     * answer to checkSupport, and an unfinished "end" stores result for later.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        val speaker = target as SpeechPlugin
        when (call.method) {
            "begin" -> {
                val locale = call.argument("locale") as String?
                val handler = result as MethodResultReply
                // Whatever begin returns is sent back as the success value.
                val invalid = SpeechPlugin.begin(speaker, locale)
                handler.success(invalid)
            }
            "feed" -> {
                val pcm = call.argument("pcm") as ByteArray?
                val state = speaker.session
                // Audio is queued only for a live session with a non-empty buffer; otherwise it is
                // dropped. Both paths answer success(null), so the caller never waits on the feed.
                if (state != null && pcm != null && pcm.isNotEmpty() && !state.finished && !state.cancelled) {
                    // Feeding runs on the plugin's executor rather than on the calling thread.
                    speaker.executor.execute(FeedTask(28, state, pcm))
                }
                (result as MethodResultReply).success(null)
            }
            "cancel" -> {
                speaker.cancel()
                (result as MethodResultReply).success(null)
            }
            "end" -> {
                // With no session, end answers null at once.
                val state: RecognitionSession? = speaker.session
                if (state == null) {
                    (result as MethodResultReply).success(null)
                } else if (state.finished) {
                    // A finished session is detached before replying. An empty transcript is sent
                    // as null.
                    speaker.session = null
                    (result as MethodResultReply).success(state.transcript.toString().takeIf { it.isNotEmpty() })
                } else {
                    // An unfinished session keeps the result so it can be answered later. A
                    // SessionTask is queued with 1, and a timeout is posted 10 seconds out, with
                    // its reference stored on the session.
                    state.pendingResult = result as MethodResultReply
                    speaker.executor.execute(SessionTask(speaker, state, 1))
                    val timeout = SessionTimeout(speaker, state)
                    state.timeout = timeout
                    speaker.handler.postDelayed(timeout, 10_000L)
                }
            }
            "support" -> {
                val locale = call.argument("locale") as String?
                val handler = result as MethodResultReply
                // checkSupport receives the reply handler and answers it itself, so nothing is
                // sent here.
                SpeechPlugin.checkSupport(speaker, locale, handler)
            }
            else -> (result as MethodResultReply).notImplemented()
        }
    }
}
