/*
 * Builds a share chooser intent for a landscape by preparing a cover image off the main thread,
 * exposing it through a FileProvider URI, pairing it with a short download link and handing the
 * result to onIntentReady. Native landscapes try a cached network cover and fall back to a bundled
 * asset. Remote landscapes use their local photo, downscaled when it is taller than the target
 * height. Each share call runs as one main-thread coroutine that reports progress through
 * onBusyChanged and failures through onError, and cancel clears all three callbacks so a running
 * job reports nothing afterwards.
 */
package app.serverinfo

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import app.actions.LandscapeCoverImageLoader
import app.locale.LocaleManager
import app.organizer.LandscapeViewItem
import app.platform.AppServices
import app.debug.ShareController
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import coroutine.CoroutineErrorHandler
import dialogs.getBitmap
import app.model.StoreConfig
import app.model.StoreType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.analytics.Logger
import rs.core.file.FileUtils
import rs.core.print
import rs.core.severe
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt

/**
 * Prepares and calls share UI for a given landscape.
 * Saves the cover in cache/share folder and shares it.
 */
class LandscapeShareController(private val context: Context) {
  /**
   * The Main dispatcher means every callback is invoked on the main thread; blocking file and
   * bitmap work is moved to Dispatchers.IO inside prepareCover.
   */
  private val scope = CoroutineScope(CoroutineErrorHandler + Dispatchers.Main)
  /**
   * Holds the running share so cancel can stop it; the job sets it back to null when it finishes.
   */
  private var job: Job? = null

  /**
   * Receives null when no cover file could be prepared, or a message when the file exists but no
   * content URI could be made for it.
   */
  var onError: ((String?) -> Unit)? = null
  var onBusyChanged: ((Boolean) -> Unit)? = null

  /**
   * Returns a system share UI intent
   */
  var onIntentReady: ((intent: Intent) -> Unit)? = null

  /**
   * Cover copies and scaled images are written here, and trimCache empties it.
   */
  private val shareDir: File
    get() = File(context.externalCacheDir, "share")

  private val linkBuilder: ShareController.Companion
    get() = ShareController

  /**
   * Reads the cover only from Picasso's cache, because OFFLINE skips the network. An existing file
   * is returned without reloading, so each short id is saved once until the cache is trimmed.
   */
  private fun prepareHighResCoverFile(landscapeItem: LandscapeViewItem): File? {
    var landscapeShortId = NativeLandscapeIds.findShortId(landscapeItem.landscapeId)
    val coverFile = File(shareDir, "${landscapeShortId}_cover.jpg")
    if (!coverFile.exists()) {
      val uri = LandscapeCoverImageLoader.getCoverDownloadUri(landscapeItem)
      print(TAG, "prepareHighResCoverFile: uri=$uri")
      val bitmap = Picasso.get()
        .load(uri)
        .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE).getBitmap()
      // Returning null lets prepareCover fall back to the bundled low-resolution asset.
      if (bitmap == null) {
        return null
      }
      if (!saveJpeg(bitmap, coverFile)) {
        print(TAG, "problem saving file ${coverFile.name}")
        return null
      }
    }
    return coverFile
  }

  private fun prepareLowResCoverFile(landscapeItem: LandscapeViewItem): File? {
    val landscapeShortId = NativeLandscapeIds.findShortId(landscapeItem.landscapeId)
    // The stream is opened before the existence check and is closed on every return path below.
    val inputStream = context.assets.open("landscape/cover/$landscapeShortId.jpg")
    val coverFile = File(shareDir, "${landscapeShortId}_cover_lr.jpg")
    if (!coverFile.exists()) {
      if (!FileUtils.save(inputStream, shareDir, coverFile.name)) {
        print(TAG, "problem saving file ${coverFile.name}")
        inputStream.close()
        return null
      }
    }
    inputStream.close()
    return coverFile
  }

  /**
   * Reduce image resolution, has heavy bitmap processing!
   */
  private fun prepareRemoteCoverFile(landscapeItem: LandscapeViewItem): File? {
    val remoteLandscapeId = LandscapeServer.parseShortId(landscapeItem.landscapeId)
    val coverFile = File(shareDir, "${remoteLandscapeId}_cover.jpg")
    if (coverFile.exists()) {
      return coverFile
    }
    val coverFileSource = File(File(LandscapeServer.getLandscapeDirForRemoteLandscape(landscapeItem.landscapeId).path), "photo.jpg")
    if (!coverFileSource.exists()) {
      return null
    }
    val options = BitmapFactory.Options()
    // Decodes only the dimensions without allocating pixels; outWidth and outHeight come back
    // negative when the file cannot be decoded, which is what the check below catches.
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(coverFileSource.absolutePath, options)
    val width = options.outWidth
    val height = options.outHeight
    if (width < 0 || height < 0) {
      return null
    }
    // A photo no taller than HI_RESOLUTION is returned as is, straight from the landscape
    // directory rather than as a copy in shareDir.
    if (height <= HI_RESOLUTION) {
      return coverFileSource
    } else {
      // Keeps the aspect ratio at the target height, so a 2280x1520 photo becomes 1140x760.
      val scaledWidth = (HI_RESOLUTION.toFloat() / height * width).roundToInt()
      val scaledHeightPx = HI_RESOLUTION
      val bitmap = Picasso.get().load("file://${coverFileSource.absolutePath}")
        .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
        .resize(scaledWidth, scaledHeightPx).getBitmap() ?: return null
      if (!saveJpeg(bitmap, coverFile)) {
        return null
      }
    }
    return coverFile
  }

  /**
   * Old share files are trimmed first. A native landscape then tries the high-resolution cached
   * cover and, if that yields null, the bundled asset, while a remote landscape goes through the
   * scaling path.
   */
  private suspend fun prepareCover(landscapeItem: LandscapeViewItem): File? {
    return if (LandscapeInfo.isNative(landscapeItem.landscapeId)) {
      trimCache()
      withContext(Dispatchers.IO) { prepareHighResCoverFile(landscapeItem) }
        ?: withContext(Dispatchers.IO) { prepareLowResCoverFile(landscapeItem) }
    } else {
      withContext(Dispatchers.IO) {
        trimCache()
        prepareRemoteCoverFile(landscapeItem)
      }
    }
  }

  fun cancel() {
    onIntentReady = null
    onError = null
    onBusyChanged = null
    job?.cancel()
    job = null
  }

  /**
   * Prepares the cover, resolves its content URI, builds the link, then reports through onError or
   * onIntentReady.
   */
  fun share(landscapeItem: LandscapeViewItem) {
    job = scope.launch {
      // The busy state spans only cover preparation, not the short link fetch below.
      onBusyChanged?.invoke(true)
      val coverFile = prepareCover(landscapeItem)
      onBusyChanged?.invoke(false)
      val coverUri = if (coverFile == null) null else
        try {
          // A throw here is logged and leaves coverUri null.
          FileProvider.getUriForFile(context, AppServices.fileProviderAuthority, coverFile)
        } catch (t: Throwable) {
          t.printStackTrace()
          print(TAG, "shareAsync: error getting uri from FileProvider")
          severe(t)
          // A missing file is recorded through Logger with its path, while an existing file that
          // still failed is reported to onError.
          if (!coverFile.exists()) {
            val log = Logger
            log.setCustomKey("cover_file", coverFile.absolutePath)
            log.recordException(RuntimeException("Cover file does NOT exist"))
          } else {
            onError?.invoke("Failed to find configured root")
          }
          null
        }

      // Starts with the generic short download URL; outside the Huawei store it is replaced by a
      // per-landscape short link when the fetch returns one.
      var url = StoreUtil.getShortDownloadFreeUrl()
      if (StoreConfig.store != StoreType.HUAWEI) {
        val uri = linkBuilder.fetchShortLink(landscapeItem.landscapeId).await()
        if (uri != null) {
          url = uri.toString()
        } else {
          print(TAG, "problem preparing a dynamic link")
        }
      }

      // A missing cover reports null through onError; an existing file whose URI failed
      // sends nothing further.
      if (coverFile == null) {
        onError?.invoke(null)
      } else if (coverUri != null) {
        print(TAG, "shareAsync: sending url=$url, cover=$coverUri")
        // Throws if the landscape id is absent from the collection.
        val landscapeInfo = checkNotNull(LandscapeInfoCollection.get(landscapeItem.landscapeId))
        sendShare(landscapeInfo, coverUri, url)
      }
      job = null
    }
  }

  /**
   * Deletes every file in shareDir once it holds three or more. With two files nothing happens,
   * and with three all three are removed.
   */
  private fun trimCache() {
    val files = shareDir.takeIf { it.exists() }
      ?.listFiles()
      ?.takeIf { it.size >= 3 }
      ?: return

    files.forEach { it.delete() }
  }

  /**
   * Compresses at JPEG quality 60 into memory, then writes the bytes into the file's parent
   * directory, returning true only when both steps succeed.
   */
  private fun saveJpeg(bitmap: Bitmap, file: File): Boolean {
    shareDir.mkdirs()
    val byteArrayOutputStream = ByteArrayOutputStream()
    val status = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream)
    // The bitmap is recycled here, so callers must not use it after this call.
    bitmap.recycle()
    byteArrayOutputStream.flush()
    return status &&
        ByteArrayInputStream(byteArrayOutputStream.toByteArray()).let { inputStream ->
          FileUtils.save(inputStream, checkNotNull(file.parentFile), file.name)
            .also {
              inputStream.close()
              byteArrayOutputStream.close()
            }
        }
  }

  /**
   * Builds an ACTION_SEND intent with subject, plain text and HTML bodies from localized strings
   * and the link, then wraps it in a chooser.
   */
  private fun sendShare(info: LandscapeInfo, cover: Uri?, url: String?) {
    val appName = LocaleManager.getString("YoWindow Weather")
    val landscapeTitle = LocaleManager.getString("Landscape")
    val landscapeName = LocaleManager.getString(checkNotNull(info.manifest.name))
    var emailSubject: String = appName + " | " + landscapeTitle + " | " + landscapeName
    var emailBody: String = landscapeTitle + " " + "\"" + landscapeName + "\"" + " " + url + "\n" +
      "#" + LocaleManager.getString("YoWindow Weather") + "\n"
    var emailHtml = """
            <a href="$url">$landscapeTitle "$landscapeName"</a>
#${LocaleManager.getString("YoWindow Weather")}
            <br/>
            """.trimIndent()
    val intent: Intent = Intent().apply {
      action = Intent.ACTION_SEND
      putExtra(Intent.EXTRA_SUBJECT, emailSubject)
      putExtra(Intent.EXTRA_TEXT, emailBody)
      putExtra(Intent.EXTRA_HTML_TEXT, emailHtml)
      // With a cover, the image URI goes in EXTRA_STREAM under a custom MIME type; otherwise the
      // share is text only.
      if (cover != null) {
        type = "application/yowindow"
        putExtra(Intent.EXTRA_STREAM, cover)
      } else {
        type = "text/html"
      }

      // NEW_TASK allows the chooser to be started from a non-activity context.
      flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK
    }
    val transientIntent = Intent.createChooser(intent, LocaleManager.getString("Share"))
    onIntentReady?.invoke(transientIntent)
  }

  companion object {
    private const val TAG = "LandscapeCoverShareController"
    /**
     * Target height in pixels for downscaled remote covers.
     */
    private val HI_RESOLUTION: Int = 760
  }
}
