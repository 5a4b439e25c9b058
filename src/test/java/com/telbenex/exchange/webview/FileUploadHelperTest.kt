/*
 * Tests FileUploadHelper's handling of WebView file-chooser parameters and its camera capture URI.
 * chooserParams builds the parameters from accept types and the multiple and capture flags. The
 * helper turns these into picker MIME types and multi-select and direct-camera choices. Null
 * parameters give any type, a single file and no direct camera.
 */
package com.telbenex.exchange.webview

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.telbenex.exchange.chooserParams
import com.telbenex.exchange.forgetFileProviderRoots
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileUploadHelperTest {
    @Test
    fun acceptTypesBecomeMimeTypes() {
        // Null, empty and blank accept types all mean any type.
        assertArrayEquals(arrayOf("*/*"), FileUploadHelper.resolveDocumentMimeTypes(null))
        assertArrayEquals(arrayOf("*/*"), FileUploadHelper.resolveDocumentMimeTypes(chooserParams("", " ")))
        // Extensions map to MIME types regardless of case, and repeats are dropped while
        // first-seen order is kept.
        assertArrayEquals(
            arrayOf("image/*", "application/pdf"),
            FileUploadHelper.resolveDocumentMimeTypes(chooserParams("image/*, .PDF", "image/*")),
        )
        // One wildcard type widens the whole list to any type, and an unknown extension alone also
        // yields any type.
        assertArrayEquals(arrayOf("*/*"), FileUploadHelper.resolveDocumentMimeTypes(chooserParams("image/png", "*/*")))
        assertArrayEquals(arrayOf("*/*"), FileUploadHelper.resolveDocumentMimeTypes(chooserParams(".nosuchext")))
    }

    @Test
    fun multipleAndCaptureFollowThePage() {
        assertTrue(FileUploadHelper.supportsMultipleFiles(chooserParams(multiple = true)))
        assertFalse(FileUploadHelper.supportsMultipleFiles(chooserParams()))
        assertFalse(FileUploadHelper.supportsMultipleFiles(null))
        assertTrue(FileUploadHelper.isDirectCameraRequested(chooserParams(capture = true)))
        assertFalse(FileUploadHelper.isDirectCameraRequested(chooserParams()))
        assertFalse(FileUploadHelper.isDirectCameraRequested(null))
    }

    @Test
    fun cameraCaptureUriComesFromTheFileProviderAndOldCapturesArePruned() {
        forgetFileProviderRoots()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val folder = File(context.cacheDir, "camera").apply { mkdirs() }
        // Creating a new capture URI removes a capture seven hours old and keeps a fresh one. The
        // new URI is a content URI from the app's FileProvider whose name starts with
        // photo_capture_.
        val old = File(folder, "old.jpg").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 7 * 3_600_000L) }
        val recent = File(folder, "recent.jpg").apply { writeText("x") }

        val uri = FileUploadHelper.createCameraCaptureUri(context)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.telbenex.exchange.fileprovider", uri.authority)
        assertTrue(uri.lastPathSegment!!.startsWith("photo_capture_"))
        assertFalse(old.exists())
        assertTrue(recent.exists())
    }
}
