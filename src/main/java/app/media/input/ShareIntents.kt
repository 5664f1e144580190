/*
 * Builds Android intents for sharing a landscape file and for picking a photo. The bundle builders
 * put the file's Uri under EXTRA_STREAM. createShareIntent then merges that bundle into an
 * ACTION_SEND intent with localized subject and text, and wraps it in a chooser. On Android N and
 * later the Uri is a FileProvider one built from the given authority, which must then be non-null;
 * older versions use a plain file Uri.
 */
package app.media.input

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.core.content.FileProvider
import app.locale.LocaleManager.getString
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File

object ShareIntents {
    fun createShareIntent(bundleWithStreams: Bundle): Intent {
        val chooserTitle = getString("Share")
        val subject = getString("YoWindow Weather") + " | " + getString("Landscape")
        val text = (getString("YoWindow Weather app required to open the landscape.")
                + "\n" + getString("Download YoWindow Weather") + " https://get.skyglass.example/app\n")
        val htmlText = (getString("YoWindow Weather app required to open the landscape.")
                + "\n<br/><a href=\"https://get.skyglass.example/app\">Download Skyglass</a>\n<br/>")
        val intent = Intent()
        // The bundle's extras are added first, so the subject and text set below replace any
        // matching keys from it.
        intent.putExtras(bundleWithStreams)
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.type = "application/skyglass";
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText)
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK;
        return Intent.createChooser(intent, chooserTitle)
    }

    fun createFileBundle(
        context: Context,
        file: File,
        authority: String?
    ): Bundle {
        val result = Bundle()
        var uri: Uri?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = (authority ?: throw IllegalStateException("Required value was null."))
                .let { FileProvider.getUriForFile(context, it, file) }
        } else {
            uri = Uri.fromFile(file)
        }
        // If no Uri is produced, an empty bundle is returned.
        if (uri != null) {
            result.putParcelable(Intent.EXTRA_STREAM, uri)
        }
        return result
    }

    fun createLandscapeBundle(
        context: Context,
        landscapeInfo: LandscapeInfo,
        authority: String?
    ): Bundle {
        val result = Bundle()
        // A local file path is used first. Without one, an id that is a content Uri is parsed as
        // the stream. Otherwise the bundle stays empty.
        val uri = landscapeInfo.localPath?.let { path ->
            val file = File(path)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                (authority ?: throw IllegalStateException("Required value was null."))
                    .let { FileProvider.getUriForFile(context, it, file) }
            } else {
                Uri.fromFile(file)
            }
        } ?: run {
            val isContentUri = landscapeInfo.isContentUri()
            if (isContentUri) {
                Uri.parse(landscapeInfo.id)
            } else {
                null
            }
        }
        if (uri != null) {
            result.putParcelable(Intent.EXTRA_STREAM, uri)
        }

        return result
    }

    fun createPhotoPickerIntent(): Intent {
        var intent = Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent = Intent.createChooser(intent, getString("Photo source"))
        // The chooser lists only the pick targets, with no extra initial intents.
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>())
        return intent
    }
}
