// Stand-in for the log transport's CCT backend: its settings and the result of one upload.
package cct

import encoders.DataEncoder
import java.net.URL

class CctTransportBackend(val readTimeout: Int, val encoder: DataEncoder)

data class UploadResponse(val status: Int, val redirect: URL?, val waitMillis: Long)
