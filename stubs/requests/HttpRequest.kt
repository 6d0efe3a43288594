// Stand-in for the log transport's upload request.
package requests

import java.net.URL

class HttpRequest(val url: URL, val body: Any, val apiKey: String?)
