package com.talnenia.connect.admin.utility

import android.app.Activity
import android.app.DownloadManager
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.MimeTypeMap
import com.pixplicity.easyprefs.library.Prefs
import java.io.File

class DownloadUtils {
    companion object {
        fun downloadFiles(url: List<String>, name: String?, activity: Activity) {
            for (i in url.indices) {
                val downloadUrl = Uri.parse(url[i])
                val request = DownloadManager.Request(downloadUrl)
                val downloadManager =
                    activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                    .setTitle(name?.let { removeExtension(it) })
                    .setDescription("")
                    .apply { allowScanningByMediaScanner() }
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                val typeName = getMimeType(activity, downloadUrl)
                val folderName = Prefs.getString("app_name", "")


                // The detected extension is appended unless the name already ends with it, so
                // "notes.pdf" stays "notes.pdf" and "notes" or "notes.v2" gets ".pdf".
                val fileName = name?.removeSuffix(".$typeName") + "." + typeName
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    "$folderName/$fileName"
                )
                // Only png, jpg and xlsx get explicit MIME types. Any other extension gets the type
                // the system knows for it, else "application/<extension>".
                when (typeName) {
                    "png" -> {
                        request.setMimeType("image/png")
                    }
                    "jpg" -> {
                        request.setMimeType("image/jpeg")
                    }
                    "xlsx" -> {
                        request.setMimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                    }
                    else -> request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(typeName) ?: "application/$typeName")
                }
                Log.i("downloadcount", "" + i)
                downloadManager.enqueue(request)
            }
        }

        /**
         * Drops only the last dot segment, and only when the name has two or more dots.
         * "notes.v2.pdf" becomes "notes.v2", while "notes.pdf" is returned unchanged.
         */
        private fun removeExtension(fileName: String): String {
            var baseName = fileName
            val dots = fileName.filter { s -> s == '.' }
            if (dots.length > 1) {
                val lastDot = fileName.lastIndexOf('.')
                baseName = fileName.substring(0, lastDot)
            }
            return baseName
        }

        fun getMimeType(context: Context, uri: Uri): String? {
            val extension: String?

            //Check uri scheme
            if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                //If scheme is a content
                val mime: MimeTypeMap = MimeTypeMap.getSingleton()
                // The !! throws when no extension is known for the type the resolver reports.
                extension = mime.getExtensionFromMimeType(context.contentResolver.getType(uri))!!
            } else {
                //If scheme is a File
                //This will replace white spaces with %20 and also other special characters. This will avoid returning null values on file name with spaces and special characters.
                extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(uri.path)).toString())
            }
            return extension
        }

    }
}
