// Stand-in for the log transport's upload request.
package requests

import java.net.URL
import model.LogBatch

class HttpRequest(val url: URL, val body: LogBatch, val apiKey: String?)
