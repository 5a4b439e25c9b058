/*
 * Supports a WebView file chooser. It creates a FileProvider URI for a fresh camera JPEG in the
 * cache and reads FileChooserParams to decide accepted MIME types, multi-select and direct
 * capture. Before each new capture, cached captures older than six hours are deleted.
 */
package com.telbenex.exchange.webview

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient

import androidx.core.content.FileProvider

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileUploadHelper {
    private const val CAMERA_CACHE_DIR = "camera"

    /**
     * Returns null if any step throws, for example when the file cannot be created or the
     * authority packageName plus ".fileprovider" does not cover the cache directory.
     */
    fun createCameraCaptureUri(context: Context): Uri? {
        return try {
            val cacheDir = File(context.cacheDir, CAMERA_CACHE_DIR)
            if (!cacheDir.exists()) cacheDir.mkdirs()

            pruneOldCaptures(cacheDir)

            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            // createTempFile adds a generated part after the prefix, so two captures in the same
            // second still get distinct files.
            val tempFile = File.createTempFile("photo_capture_${timeStamp}_", ".jpg", cacheDir)

            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                tempFile
            )
        } catch (exception: Exception) {
            null
        }
    }

    fun resolveDocumentMimeTypes(params: WebChromeClient.FileChooserParams?): Array<String> {
        val rawTypes = params
            ?.acceptTypes
            ?.flatMap { it.split(",") }
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            .orEmpty()

        if (rawTypes.isEmpty()) {
            return arrayOf("*/*")
        }

        // A linked set drops duplicates and keeps first-seen order.
        val resolvedTypes = linkedSetOf<String>()
        val mimeTypeMap = MimeTypeMap.getSingleton()

        rawTypes.forEach { type ->
            when {
                // This returns at once, so a wildcard anywhere overrides narrower types; unknown
                // extensions and bare words with neither slash nor leading dot are skipped.
                type == "*/*" -> return arrayOf("*/*")
                type.contains("/") -> resolvedTypes.add(type)
                type.startsWith(".") -> {
                    val extension = type.removePrefix(".").lowercase(Locale.US)
                    val mappedMimeType = mimeTypeMap.getMimeTypeFromExtension(extension)
                    if (!mappedMimeType.isNullOrBlank()) {
                        resolvedTypes.add(mappedMimeType)
                    }
                }
            }
        }

        // If nothing resolved, the result widens to any type rather than an empty filter.
        return if (resolvedTypes.isEmpty()) arrayOf("*/*") else resolvedTypes.toTypedArray()
    }

    fun supportsMultipleFiles(params: WebChromeClient.FileChooserParams?): Boolean {
        if (params == null) return false

        return params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
    }

    fun isDirectCameraRequested(params: WebChromeClient.FileChooserParams?): Boolean {
        if (params == null) return false
        return params.isCaptureEnabled
    }

    private fun pruneOldCaptures(directory: File) {
        // Six hours in milliseconds: 6 * 60 * 60 * 1000 = 21,600,000.
        val expiryTime = System.currentTimeMillis() - (6 * 60 * 60 * 1000L)

        directory.listFiles()?.forEach { file ->
            if (file.lastModified() < expiryTime) {
                file.delete()
            }
        }
    }
}
