// Stand-in for the web-view plugin: its registrar's instance manager holds the WebViews that the
// Dart side created, by id.
package webview

class WebViewPlugin {
    val registrar = Registrar()
}

class Registrar {
    val instanceManager: WebViewHost? = WebViewHost()
}

class WebViewHost {
    private val instances = HashMap<Long, Any>()

    fun addInstance(instance: Any, id: Long) {
        instances[id] = instance
    }

    fun getInstance(id: Long): Any? = instances[id]
}
