// Replacement for androidx.core's FileProvider (androidx.core is served only by Google's own
// repository, not reached here). It hands out content://<authority>/<name>/<relative path> URIs for
// files under the <cache-path> roots named by the provider's android.support.FILE_PROVIDER_PATHS
// meta-data, and serves such a URI's type and contents (read-only).
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.util.Locale

open class FileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String {
        val extension = uri.lastPathSegment.orEmpty().substringAfterLast('.', "").lowercase(Locale.ROOT)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: "application/octet-stream"
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val root = roots(context!!, uri.authority!!)[uri.pathSegments.first()]
            ?: throw IllegalArgumentException("No configured root for $uri")
        val file = File(root, uri.pathSegments.drop(1).joinToString("/"))
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Returns null here, while androidx's FileProvider answers a query with a cursor holding the
     * file's display name and size.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    /**
     * Returns null here, while androidx's FileProvider throws UnsupportedOperationException for an
     * insert.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    /**
     * Returns 0 here, while androidx's FileProvider throws UnsupportedOperationException for an
     * update.
     */
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0

    /**
     * Always returns 0 here, while androidx's FileProvider deletes the file and returns 1 when
     * that succeeds.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        private const val PATHS_META_DATA = "android.support.FILE_PROVIDER_PATHS"

        /** Throws IllegalArgumentException for an unknown authority or a file outside every root. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            for ((name, root) in roots(context, authority)) {
                val rootPath = root.canonicalPath
                if (path.startsWith(rootPath + File.separator)) {
                    return Uri.Builder()
                        .scheme("content")
                        .authority(authority)
                        .appendPath(name)
                        .appendEncodedPath(Uri.encode(path.substring(rootPath.length + 1), "/"))
                        .build()
                }
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }

        /** The roots by name, read from the provider's paths XML. */
        private fun roots(context: Context, authority: String): Map<String, File> {
            val packageManager = context.packageManager
            val parser = packageManager
                .resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?.loadXmlMetaData(packageManager, PATHS_META_DATA)
                ?: throw IllegalArgumentException("No FileProvider paths for authority $authority")
            val roots = LinkedHashMap<String, File>()
            parser.use {
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType == XmlPullParser.START_TAG && parser.name == "cache-path") {
                        roots[parser.getAttributeValue(null, "name")] =
                            File(context.cacheDir, parser.getAttributeValue(null, "path").orEmpty())
                    }
                }
            }
            return roots
        }
    }
}
