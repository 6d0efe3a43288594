/*
 * Serves copy and paste calls against the system clipboard, which is fetched anew on each call.
 */
package clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import messaging.MethodCall
import messaging.MethodCallHandler
import messaging.MethodResult

/** Answers moonforge/clipboard: copy {text} and paste, as plain text. */
class ClipboardHandler(val context: Context) : MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Paste replies with the first item's text, or null when there is no clip or it has no
        // items.
        when (call.method) {
            "copy" -> {
                val text = call.argument<String>("text")
                // Without a text argument the clipboard is left untouched and the reply is false.
                if (text != null) clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
                result.success(text != null)
            }
            "paste" -> result.success(clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString())
            else -> result.notImplemented()
        }
    }
}
