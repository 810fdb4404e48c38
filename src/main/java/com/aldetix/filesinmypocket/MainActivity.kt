/*
 * Bridges a Flutter UI to Android through four method channels: a floating overlay button service,
 * a single pending incoming share, clipboard reading and writing through cached copies, and a
 * backup streamed into a document the user picks. Incoming ACTION_SEND content is copied into the
 * cache when the engine is set up and on each new intent, then handed to Dart once through
 * getSharedFile. Backups need a fixed order: createBackupDocument opens the system picker,
 * onActivityResult opens the stream, writeBackupChunk appends data, and closeBackupDocument or
 * abortBackupDocument ends it. The floating button is hidden while the activity is resumed and
 * shown when it pauses.
 */
package com.aldetix.filesinmypocket

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Locale

class MainActivity : FlutterActivity() {
    private val floatingButtonChannelName = "com.filesinmypocket/floating_button"
    private val clipboardChannelName = "com.filesinmypocket/clipboard"
    private val shareChannelName = "com.filesinmypocket/share"
    private val backupChannelName = "com.filesinmypocket/backup"
    /**
     * Request code matched in onActivityResult to pick the backup picker's answer out of any other
     * activity results.
     */
    private val createBackupRequestCode = 9124

    /**
     * Open backup stream, non-null only between a successful picker result and a close, abort or
     * failed open; writeBackupChunk reports backup_not_open while it is null.
     */
    private var backupOutputStream: OutputStream? = null
    /**
     * Kept beside the stream so abortBackupDocument can delete the partly written document.
     */
    private var backupDocumentUri: Uri? = null
    /**
     * Result of the createBackupDocument call still waiting on the picker; while it is non-null a
     * second request is refused with backup_picker_busy.
     */
    private var pendingBackupResult: MethodChannel.Result? = null

    /**
     * These three fields describe at most one pending share; a new share replaces one that Dart
     * has not fetched yet.
     */
    private var sharedFilePath: String? = null
    private var sharedMimeType: String? = null
    private var sharedFileName: String? = null

    override fun onResume() {
        super.onResume()
        // The button is hidden while the app itself is in front.
        FloatingButtonService.hideButton()
    }

    override fun onPause() {
        // Shown before super.onPause so it appears as soon as the activity starts leaving the
        // foreground.
        FloatingButtonService.showButton()
        super.onPause()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Handling the launch intent here caches the shared file before Dart can ask for it over
        // the share channel.
        handleSharedIntent(intent)

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            floatingButtonChannelName
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "startFloatingButton" -> {
                    // Without overlay permission the service is not started and Dart gets
                    // permission_required.
                    if (!Settings.canDrawOverlays(this)) {
                        result.error(
                            "permission_required",
                            "Display over other apps permission is required.",
                            null
                        )
                        return@setMethodCallHandler
                    }

                    val serviceIntent = Intent(
                        this,
                        FloatingButtonService::class.java
                    )

                    // From API 26 the platform limits starting ordinary services from the
                    // background, so a foreground start is used there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent)
                    } else {
                        startService(serviceIntent)
                    }

                    result.success(true)
                }

                "stopFloatingButton" -> {
                    stopService(
                        Intent(
                            this,
                            FloatingButtonService::class.java
                        )
                    )

                    result.success(true)
                }

                "requestOverlayPermission" -> {
                    // The settings screen opens only when permission is missing, and success(true)
                    // is returned either way, so it means the request was handled, not granted;
                    // Dart must check again with isOverlayPermissionGranted.
                    if (!Settings.canDrawOverlays(this)) {
                        val intent = Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse(
                                "package:$packageName"
                            )
                        )

                        startActivity(intent)
                    }

                    result.success(true)
                }

                "isOverlayPermissionGranted" -> {
                    result.success(
                        Settings.canDrawOverlays(this)
                    )
                }

                else -> result.notImplemented()
            }
        }


        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            shareChannelName
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "getSharedFile" -> {
                    val path = sharedFilePath

                    // Null means nothing was shared or the share was already fetched.
                    if (path.isNullOrBlank()) {
                        result.success(null)
                        return@setMethodCallHandler
                    }

                    // Missing values fall back to application/octet-stream and to the cached
                    // file's own name.
                    val payload = mapOf(
                        "path" to path,
                        "mimeType" to (sharedMimeType ?: "application/octet-stream"),
                        "fileName" to (sharedFileName ?: File(path).name)
                    )

                    // The pending share is handed out only once.
                    sharedFilePath = null
                    sharedMimeType = null
                    sharedFileName = null

                    result.success(payload)
                }

                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            clipboardChannelName
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "getClipboardContent" -> {
                    getClipboardContent(result)
                }

                "copyImageToClipboard" -> {
                    // A missing or blank path is rejected with missing_path before any file work.
                    val path = call.argument<String>("path")

                    if (path.isNullOrBlank()) {
                        result.error(
                            "missing_path",
                            "Image path was not supplied.",
                            null
                        )
                        return@setMethodCallHandler
                    }

                    copyImageToClipboard(path, result)
                }

                "copyFileToClipboard" -> {
                    val path = call.argument<String>("path")

                    if (path.isNullOrBlank()) {
                        result.error(
                            "missing_path",
                            "File path was not supplied.",
                            null
                        )
                        return@setMethodCallHandler
                    }

                    copyFileToClipboard(path, result)
                }

                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            backupChannelName
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "createBackupDocument" -> {
                    // Used when Dart sends no fileName; it becomes the suggested title in the save
                    // window.
                    val fileName = call.argument<String>("fileName")
                        ?: "FIMP_Backup.fimpbackup"
                    createBackupDocument(fileName, result)
                }

                "writeBackupChunk" -> {
                    try {
                        // A Dart Uint8List arrives here as a ByteArray through the standard codec;
                        // each chunk is appended in the order the calls arrive.
                        val data = call.argument<ByteArray>("data")
                        if (data == null) {
                            result.error("missing_data", "Backup data was not supplied.", null)
                            return@setMethodCallHandler
                        }
                        val output = backupOutputStream
                        if (output == null) {
                            result.error("backup_not_open", "The backup file is not open.", null)
                            return@setMethodCallHandler
                        }
                        // The stream is buffered, so the bytes may reach the document only on
                        // flush or close.
                        output.write(data)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("backup_write_error", e.message, null)
                    }
                }

                "flushBackupDocument" -> {
                    try {
                        // With no open stream this does nothing and still reports true.
                        backupOutputStream?.flush()
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("backup_flush_error", e.message, null)
                    }
                }

                "closeBackupDocument" -> {
                    try {
                        // Flushing before close lets a flush failure be reported as
                        // backup_close_error before the stream is released.
                        backupOutputStream?.flush()
                        backupOutputStream?.close()
                        backupOutputStream = null
                        // Clearing the Uri means a later abort will not delete the finished
                        // document.
                        backupDocumentUri = null
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("backup_close_error", e.message, null)
                    }
                }

                "abortBackupDocument" -> {
                    try {
                        // Close failures are ignored so the delete below still runs.
                        backupOutputStream?.close()
                    } catch (e: Exception) {
                        // Aborting is best-effort.
                    }
                    backupOutputStream = null
                    val uri = backupDocumentUri
                    backupDocumentUri = null
                    if (uri != null) {
                        try {
                            // Removes the partial document so an aborted backup leaves no
                            // truncated file behind.
                            contentResolver.delete(uri, null, null)
                        } catch (e: Exception) {
                            // The document may no longer be deletable.
                        }
                    }
                    // Abort always reports true, even when there was nothing open or the delete
                    // failed.
                    result.success(true)
                }

                else -> result.notImplemented()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this newest one rather than the launch
        // intent.
        setIntent(intent)
        handleSharedIntent(intent)
    }

    private fun handleSharedIntent(intent: Intent?) {
        // Only single-item ACTION_SEND is handled; any other action leaves the pending share
        // untouched.
        if (intent == null || intent.action != Intent.ACTION_SEND) {
            return
        }

        // API 33 added the typed getParcelableExtra; older versions use the deprecated untyped
        // form. With no EXTRA_STREAM the method returns without changing state.
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        } ?: return

        try {
            // MIME type comes first from the intent, then from the resolver, then the generic
            // binary type.
            val mimeType = intent.type
                ?: contentResolver.getType(uri)
                ?: "application/octet-stream"

            // The display name is read from the first cursor row; a missing column, empty cursor
            // or null cursor gives "shared_file".
            val name = contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)

                if (
                    column >= 0 &&
                    cursor.moveToFirst()
                ) {
                    cursor.getString(column)
                } else {
                    null
                }
            } ?: "shared_file"

            val sharedDirectory = File(
                cacheDir,
                "shared_files"
            )

            if (!sharedDirectory.exists()) {
                sharedDirectory.mkdirs()
            }

            // Only the last path segment of the provider's display name is used.
            val targetFile = File(
                sharedDirectory,
                "${System.currentTimeMillis()}_${File(name).name}"
            )

            // Copying into the app cache keeps the data readable after the sender's temporary
            // grant ends. The file is named "<millis>_<last segment>", for example
            // "<millis>_report.pdf", so repeated shares of the same name do not overwrite each
            // other. A null stream throws, and the catch below clears the share.
            contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(targetFile).use { output ->
                    input.copyTo(output)
                }
            } ?: throw IllegalArgumentException(
                "Unable to open shared file."
            )

            // The fields are set only after the copy has finished, so Dart never receives a path
            // to a partial file.
            sharedFilePath = targetFile.absolutePath
            sharedMimeType = mimeType
            // Dart receives the provider's display name as given, while the file on disk uses only
            // its last path segment.
            sharedFileName = name
        } catch (e: Exception) {
            // Any failure also drops an earlier unfetched share, so a stale file is not handed out
            // in place of the failed one.
            sharedFilePath = null
            sharedMimeType = null
            sharedFileName = null
        }
    }

    private fun getClipboardContent(
        result: MethodChannel.Result
    ) {
        try {
            val clipboard = getSystemService(
                Context.CLIPBOARD_SERVICE
            ) as ClipboardManager

            val clip = clipboard.primaryClip

            // An empty clipboard is a normal answer of type "empty", not an error.
            if (clip == null || clip.itemCount == 0) {
                result.success(
                    mapOf(
                        "type" to "empty"
                    )
                )
                return
            }

            // Only the first clip item is examined.
            val item = clip.getItemAt(0)
            val uri = item.uri

            if (uri != null) {
                try {
                    val mimeType = contentResolver.getType(uri)
                        ?: "application/octet-stream"

                    // Images are copied into shared_images by the helper; other URIs go into
                    // shared_files.
                    if (mimeType.startsWith("image/")) {
                        val imageFile = copyClipboardImageToCache(uri, mimeType)

                        result.success(
                            mapOf(
                                "type" to "image",
                                "path" to imageFile.absolutePath,
                                "mimeType" to mimeType
                            )
                        )
                        return
                    }

                    // Extension is chosen from a fixed table; for example audio/x-wav gives "wav"
                    // and any unlisted type gives "bin".
                    val extension = when (mimeType) {
                        "application/pdf" -> "pdf"
                        "audio/mpeg" -> "mp3"
                        "audio/mp4" -> "m4a"
                        "audio/wav" -> "wav"
                        "audio/x-wav" -> "wav"
                        else -> "bin"
                    }

                    val sharedDirectory = File(
                        cacheDir,
                        "shared_files"
                    )

                    if (!sharedDirectory.exists()) {
                        sharedDirectory.mkdirs()
                    }

                    // Clipboard files are named "clipboard_<millis>.<ext>", since the clip gives
                    // no display name here.
                    val targetFile = File(
                        sharedDirectory,
                        "clipboard_${System.currentTimeMillis()}.$extension"
                    )

                    contentResolver.openInputStream(uri)?.use { input ->
                        FileOutputStream(targetFile).use { output ->
                            input.copyTo(output)
                        }
                    } ?: throw IllegalArgumentException(
                        "Unable to open clipboard file."
                    )

                    // Failures anywhere in this URI branch are caught below and fall through to
                    // the clip's text, so an item carrying both a URI and text still yields the
                    // text.
                    result.success(
                        mapOf(
                            "type" to "file",
                            "path" to targetFile.absolutePath,
                            "mimeType" to mimeType
                        )
                    )
                    return
                } catch (e: Exception) {
                    // Fall back to the clip's text.
                }
            }

            val text = item.text?.toString()

            // Empty or missing text, or a URI that could not be copied with no text, ends as
            // "unsupported".
            if (!text.isNullOrEmpty()) {
                result.success(
                    mapOf(
                        "type" to "text",
                        "text" to text
                    )
                )
                return
            }

            result.success(
                mapOf(
                    "type" to "unsupported"
                )
            )
        } catch (e: Exception) {
            // Only failures outside the URI branch, such as reading the clipboard itself, reach
            // clipboard_error.
            result.error(
                "clipboard_error",
                e.message,
                null
            )
        }
    }

    private fun copyClipboardImageToCache(
        uri: Uri,
        mimeType: String
    ): File {
        // Matching is case-insensitive; any other image type, such as image/jpeg, gets "jpg".
        val extension = when (mimeType.lowercase(Locale.ROOT)) {
            "image/png" -> "png"
            "image/gif" -> "gif"
            "image/webp" -> "webp"
            else -> "jpg"
        }

        val sharedDirectory = File(
            cacheDir,
            "shared_images"
        )

        if (!sharedDirectory.exists()) {
            sharedDirectory.mkdirs()
        }

        val targetFile = File(
            sharedDirectory,
            "clipboard_${System.currentTimeMillis()}.$extension"
        )

        // A null stream throws; the exception reaches getClipboardContent's URI-branch catch,
        // which falls back to text.
        contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(targetFile).use { output ->
                input.copyTo(output)
            }
        } ?: throw IllegalArgumentException(
            "Unable to open clipboard image."
        )

        return targetFile
    }

    private fun copyImageToClipboard(
        path: String,
        result: MethodChannel.Result
    ) {
        try {
            val sourceFile = File(path)

            if (!sourceFile.exists()) {
                result.error(
                    "file_not_found",
                    "Image file was not found.",
                    null
                )
                return
            }

            val sharedDirectory = File(
                cacheDir,
                "shared_images"
            )

            if (!sharedDirectory.exists()) {
                sharedDirectory.mkdirs()
            }

            // The copy keeps the source's name, so a later image with the same name overwrites the
            // earlier copy.
            val targetFile = File(
                sharedDirectory,
                sourceFile.name
            )

            // When the source already lives in shared_images the copy is skipped rather than
            // copying the file onto itself.
            if (sourceFile.absolutePath != targetFile.absolutePath) {
                sourceFile.copyTo(
                    targetFile,
                    overwrite = true
                )
            }

            // The authority must match a FileProvider declared for this package whose paths cover
            // this cache folder; otherwise getUriForFile throws and Dart gets copy_image_error.
            val uri = FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                targetFile
            )

            val clipboard = getSystemService(
                Context.CLIPBOARD_SERVICE
            ) as ClipboardManager

            // newUri uses the resolver to look up the Uri's MIME type for the clip description.
            clipboard.setPrimaryClip(
                ClipData.newUri(
                    contentResolver,
                    "Files in My Pocket image",
                    uri
                )
            )

            result.success(true)
        } catch (e: Exception) {
            result.error(
                "copy_image_error",
                e.message,
                null
            )
        }
    }

    private fun copyFileToClipboard(
        path: String,
        result: MethodChannel.Result
    ) {
        try {
            val sourceFile = File(path)

            if (!sourceFile.exists()) {
                result.error(
                    "file_not_found",
                    "File was not found.",
                    null
                )
                return
            }

            val sharedDirectory = File(
                cacheDir,
                "shared_files"
            )

            if (!sharedDirectory.exists()) {
                sharedDirectory.mkdirs()
            }

            // Same flow as copyImageToClipboard, but files go into shared_files and errors are
            // reported as copy_file_error.
            val targetFile = File(
                sharedDirectory,
                sourceFile.name
            )

            if (sourceFile.absolutePath != targetFile.absolutePath) {
                sourceFile.copyTo(
                    targetFile,
                    overwrite = true
                )
            }

            val uri = FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                targetFile
            )

            val clipboard = getSystemService(
                Context.CLIPBOARD_SERVICE
            ) as ClipboardManager

            clipboard.setPrimaryClip(
                ClipData.newUri(
                    contentResolver,
                    "Files in My Pocket file",
                    uri
                )
            )

            result.success(true)
        } catch (e: Exception) {
            result.error(
                "copy_file_error",
                e.message,
                null
            )
        }
    }

    /**
     * Opens the Android system Save As window. The chosen document is kept
     * open natively as backupOutputStream until closeBackupDocument() or
     * abortBackupDocument() is called.
     */
    private fun createBackupDocument(
        fileName: String,
        result: MethodChannel.Result
    ) {
        // Only one picker may be open at a time because only one pending result is stored.
        if (pendingBackupResult != null) {
            result.error(
                "backup_picker_busy",
                "A backup save window is already open.",
                null
            )
            return
        }

        // Stored before launch and answered later in onActivityResult, not in this call.
        pendingBackupResult = result

        val intent = Intent(
            Intent.ACTION_CREATE_DOCUMENT
        ).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/octet-stream"
            putExtra(
                Intent.EXTRA_TITLE,
                fileName
            )
        }

        // The channel call stays unanswered until the picker returns.
        startActivityForResult(
            intent,
            createBackupRequestCode
        )
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Other request codes go to super so other activity results still reach their handlers.
        if (requestCode != createBackupRequestCode) {
            super.onActivityResult(
                requestCode,
                resultCode,
                data
            )
            return
        }

        val pendingResult = pendingBackupResult
        // Cleared first so a new picker can be opened whatever the outcome below.
        pendingBackupResult = null

        if (resultCode != RESULT_OK) {
            // Cancelling the picker reports false rather than an error.
            pendingResult?.success(false)
            return
        }

        val uri = data?.data

        if (uri == null) {
            pendingResult?.error(
                "backup_no_uri",
                "Android did not return a backup destination.",
                null
            )
            return
        }

        try {
            // Any stream still open from an earlier backup is closed before being replaced; its
            // document is not deleted.
            backupOutputStream?.close()
            val output = contentResolver.openOutputStream(
                uri,
                "w"
            ) ?: throw IllegalStateException(
                "Could not open the backup destination."
            )

            // Buffering batches the many small writeBackupChunk calls into fewer writes to the
            // provider.
            backupOutputStream = BufferedOutputStream(output)
            backupDocumentUri = uri

            pendingResult?.success(true)
        } catch (e: Exception) {
            // After a failed open both fields are null, so later chunk writes report
            // backup_not_open.
            backupOutputStream = null
            backupDocumentUri = null
            pendingResult?.error(
                "backup_open_error",
                e.message,
                null
            )
        }
    }

}
