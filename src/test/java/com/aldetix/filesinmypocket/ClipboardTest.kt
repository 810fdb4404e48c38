/*
 * Checks the clipboard channel. copyImageToClipboard and copyFileToClipboard take a path, copy
 * that file into a cache subfolder and put a FileProvider content URI on the system clipboard.
 * getClipboardContent reads the clip back as a map of type plus text or path. The source files are
 * written into filesDir on demand by source.
 */
package com.aldetix.filesinmypocket

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ClipboardTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * Contents depend only on the name: photo.png gives bytes 1, 2, 3, 9 and report.pdf gives 1,
     * 2, 3, 10, so rewriting the same name yields the same bytes.
     */
    private fun source(name: String) = File(activity.filesDir, name).apply { writeBytes(byteArrayOf(1, 2, 3, name.length.toByte())) }

    private fun content() = activity.call("clipboard", "getClipboardContent").value as Map<*, *>

    private fun assertCopied(method: String, name: String, folder: String, mimeType: String) {
        assertEquals(true, activity.call("clipboard", method, mapOf("path" to source(name).path)).value)

        // The copy keeps the source name under cacheDir/folder, and this FileProvider resolves
        // only cache-path roots.
        assertTrue(File(activity.cacheDir, "$folder/$name").exists())
        val clip = clipboard.primaryClip!!
        assertEquals("com.aldetix.filesinmypocket.fileprovider", clip.getItemAt(0).uri.authority)
        // The clip's MIME type follows the extension: png gives image/png and pdf gives
        // application/pdf.
        assertEquals(mimeType, clip.description.getMimeType(0))
    }

    @Test
    fun copyImagePutsTheCopyOnTheClip() =
        assertCopied("copyImageToClipboard", "photo.png", "shared_images", "image/png")

    @Test
    fun copyFilePutsTheCopyOnTheClip() =
        assertCopied("copyFileToClipboard", "report.pdf", "shared_files", "application/pdf")

    @Test
    fun theClipIsReadAsEmptyTextImageOrFile() {
        assertEquals("empty", content()["type"])

        clipboard.setPrimaryClip(ClipData.newPlainText("note", "hello"))
        assertEquals(mapOf("type" to "text", "text" to "hello"), content())

        // Each inner list is destructured through component1 to component4 into method, name, type
        // and folder.
        for ((method, name, type, folder) in listOf(
            listOf("copyImageToClipboard", "photo.png", "image", "shared_images"),
            listOf("copyFileToClipboard", "report.pdf", "file", "shared_files")
        )) {
            activity.call("clipboard", method, mapOf("path" to source(name).path))
            val read = content()
            // The path read back is a separate clipboard_ copy, so the test checks its folder,
            // prefix, extension and bytes, not a fixed name.
            val copy = File(read["path"] as String)
            assertEquals(type, read["type"])
            assertEquals(File(activity.cacheDir, folder), copy.parentFile)
            assertTrue(copy.name.startsWith("clipboard_"))
            assertEquals(name.substringAfter('.'), copy.extension)
            assertArrayEquals(source(name).readBytes(), copy.readBytes())
        }
    }

    @Test
    fun copyAnswersMissingPathAndFileNotFound() {
        for (method in listOf("copyImageToClipboard", "copyFileToClipboard")) {
            // A blank path is refused like a null argument map, and both give missing_path.
            assertEquals("missing_path", activity.call("clipboard", method, mapOf("path" to " ")).errorCode)
            assertEquals("missing_path", activity.call("clipboard", method, null).errorCode)
            assertEquals("file_not_found", activity.call("clipboard", method, mapOf("path" to "/no/such.png")).errorCode)
        }
    }
}
