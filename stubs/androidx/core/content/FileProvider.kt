// Stand-in for androidx.core's FileProvider: builds content://authority/<root name>/<path> for a
// file under a root that the provider's android.support.FILE_PROVIDER_PATHS resource declares.
package androidx.core.content

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import org.xmlpull.v1.XmlPullParser
import java.io.File

object FileProvider {
    @JvmStatic
    fun getUriForFile(context: Context, authority: String, file: File): Uri {
        val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
            ?: throw IllegalArgumentException("No provider for $authority")
        val parser = context.resources.getXml(info.metaData.getInt("android.support.FILE_PROVIDER_PATHS"))
        val path = file.canonicalPath
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            // Only cache-path and files-path roots are recognized here. The androidx FileProvider
            // also maps root-path and external path tags, which this stub skips.
            val base = when (parser.name) {
                "cache-path" -> context.cacheDir
                "files-path" -> context.filesDir
                else -> continue
            }
            val root = File(base, parser.getAttributeValue(null, "path") ?: "").canonicalPath
            if (path.startsWith("$root/")) {
                return Uri.Builder().scheme("content").authority(authority)
                    .appendPath(parser.getAttributeValue(null, "name"))
                    .appendEncodedPath(Uri.encode(path.substring(root.length + 1), "/")).build()
            }
        }
        throw IllegalArgumentException("Failed to find configured root that contains $path")
    }
}
