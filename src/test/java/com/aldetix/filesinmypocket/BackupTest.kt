/*
 * Drives MainActivity's backup channel under Robolectric. Each test opens the save window with
 * createBackupDocument, answers it through the shadow activity, then sends write, flush, close or
 * abort calls and checks each Reply. The chosen document URI is bound to an in-memory stream, so
 * the written bytes can be read back from stored. The order the tests rely on is create, answer,
 * write, then close or abort; any write after that fails with backup_not_open.
 */
package com.aldetix.filesinmypocket

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val document = Uri.parse("content://documents/document/backup")
    /**
     * With the stream registered on the shadow content resolver, openOutputStream on document
     * writes into this buffer.
     */
    private val stored = ByteArrayOutputStream().also {
        shadowOf(activity.contentResolver).registerOutputStream(document, it)
    }

    /** Opens the save window and answers it as the user would. */
    private fun choose(resultCode: Int, chosen: Intent?): Reply {
        // Callers read this reply only after receiveResult below has answered the window.
        val reply = activity.call("backup", "createBackupDocument", mapOf("fileName" to "mine.fimpbackup"))
        val window = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, window.action)
        assertEquals("mine.fimpbackup", window.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(activity).receiveResult(window, resultCode, chosen)
        return reply
    }

    private fun write(text: String) = activity.call("backup", "writeBackupChunk", mapOf("data" to text.toByteArray()))

    @Test
    fun chunksLandInTheChosenDocumentInOrder() {
        assertEquals(true, choose(Activity.RESULT_OK, Intent().setData(document)).value)
        assertEquals(true, write("first,").value)
        assertEquals(true, write("second").value)
        // Flush is checked before close, so stored must already hold both chunks in call order.
        assertEquals(true, activity.call("backup", "flushBackupDocument").value)
        assertEquals("first,second", stored.toString())
        assertEquals(true, activity.call("backup", "closeBackupDocument").value)
        assertEquals("backup_not_open", write("late").errorCode)
    }

    @Test
    @Suppress("DEPRECATION") // Robolectric's record of deletes
    fun abortDeletesTheDocument() {
        choose(Activity.RESULT_OK, Intent().setData(document))
        write("partial")
        assertEquals(true, activity.call("backup", "abortBackupDocument").value)
        // Abort must delete exactly one URI, the chosen document, so a partial backup is not left
        // behind.
        assertEquals(document, shadowOf(activity.contentResolver).deleteStatements.single().uri)
        assertEquals("backup_not_open", write("late").errorCode)
    }

    @Test
    fun theSaveWindowAnswersCancelBusyAndNoDocument() {
        assertEquals(false, choose(Activity.RESULT_CANCELED, null).value)
        assertEquals("backup_no_uri", choose(Activity.RESULT_OK, Intent()).errorCode)

        // This window is left unanswered, so the picker stays busy and the second create is
        // refused.
        activity.call("backup", "createBackupDocument")
        assertEquals("backup_picker_busy", activity.call("backup", "createBackupDocument").errorCode)
    }

    @Test
    fun writingAnswersMissingDataAndNotOpen() {
        assertEquals("missing_data", activity.call("backup", "writeBackupChunk", mapOf()).errorCode)
        assertEquals("backup_not_open", write("early").errorCode)
    }

    @Test
    fun unknownMethodsAreNotImplementedOnEveryChannel() {
        // backup is listed with the other three channels, so each one's handler must answer an
        // unknown method with notImplemented.
        for (channel in listOf("floating_button", "share", "clipboard", "backup")) {
            assertTrue(activity.call(channel, "noSuchMethod").notImplemented)
        }
    }
}
