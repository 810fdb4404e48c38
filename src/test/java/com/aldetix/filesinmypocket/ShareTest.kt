/*
 * Checks that MainActivity copies a shared file into cacheDir/shared_files and hands it out
 * through getSharedFile only once. share writes text into filesDir and wraps its file URI in a
 * text/plain ACTION_SEND intent. The first intent arrives at launch and the second through
 * newIntent while the activity runs. After each read, getSharedFile answers null until the next
 * share.
 */
package com.aldetix.filesinmypocket

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private fun share(name: String, text: String): Intent {
        val file = File(RuntimeEnvironment.getApplication().filesDir, name)
        file.writeText(text)
        return Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
    }

    @Test
    fun aShareAtLaunchAndOneWhileRunningAreEachHandedOutOnce() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, share("a.txt", "first")).setup()
        val activity = controller.get()

        val first = activity.call("share", "getSharedFile").value as Map<*, *>
        val path = first["path"] as String
        // The path points at a copy under the cache folder, not at the source in filesDir, yet the
        // copy holds the same text.
        assertTrue(path.startsWith(File(activity.cacheDir, "shared_files").absolutePath))
        assertEquals("first", File(path).readText())
        assertEquals("text/plain", first["mimeType"])
        assertNull(activity.call("share", "getSharedFile").value)

        // newIntent delivers the second share to the already running activity, not to a new one.
        controller.newIntent(share("b.txt", "second"))
        val second = activity.call("share", "getSharedFile").value as Map<*, *>
        assertEquals("second", File(second["path"] as String).readText())
        assertNull(activity.call("share", "getSharedFile").value)
    }
}
