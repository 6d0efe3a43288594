package platform

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Hands page callbacks on to the wrapped client; a lost renderer runs the guard and counts as handled. */
class GuardedWebViewClient(val client: WebViewClient, val guard: Runnable) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = client.onPageStarted(view, url, favicon)

    override fun onPageFinished(view: WebView, url: String?) = client.onPageFinished(view, url)

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        client.shouldOverrideUrlLoading(view, request)

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        guard.run()
        return true
    }
}
