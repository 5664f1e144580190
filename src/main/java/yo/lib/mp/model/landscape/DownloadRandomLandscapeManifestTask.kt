/*
 * After YoModel.loadTask succeeds, asks the randomise script for a landscape short id. Ids that
 * repeat the current or a history entry, or fall in the restricted set, trigger a new server
 * request, up to three times. An accepted id leads to downloading the manifest into the
 * landscape's cache folder, loading it from disk, notifying the random controller and filling
 * downloadPairs. Each child task is added from the previous step's finish callback, so the steps
 * run strictly in that order.
 */
package yo.lib.mp.model.landscape

import app.json.JsonDownloadTask
import app.json.JsonUtils
import app.locale.LocaleManager
import app.location2.LocationCache
import rs.core.RsError
import rs.core.print
import rs.core.file.DirectoryPath
import rs.core.file.FileDownloadTask
import rs.core.file.FilePurgeManager
import rs.core.file.FileUtils
import rs.core.file.UrlAndDir
import rs.core.task.CompositeTask
import rs.core.task.Task2
import serial.JsonElements
import yo.lib.mp.model.YoModel

/**
 * Gets a random landscape ID from vista and downloads the landscape manifest linked to it.
 * Collects the URLs of the photo, mask, depth map and parallax map of the manifest's default view
 * into [downloadPairs].
 */
class DownloadRandomLandscapeManifestTask : CompositeTask() {
  /**
   * Refilled only after the manifest loads; it stays empty if any earlier step fails.
   */
  val downloadPairs = mutableListOf<UrlAndDir>()

  /**
   * Reset in doInit; values 0 to 2 allow a retry, so at most three extra server requests are made.
   */
  private var randomizeVistaLandscapeAttemptCount = 0

  var landscapeShortId: String? = null

  /**
   * Landscape manifest which corresponds to [landscapeShortId].
   */
  var manifest: LandscapeManifest? = null

  init {
    name = "DownloadRandomLandscapeManifestTask"
  }

  /**
   * A failed download returns silently, so no manifest load follows.
   */
  private fun downloadManifest(shortId: String) {
    val url = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
    val dir = DirectoryPath(LandscapeServer.resolveCachePath(shortId))
    val task = FileDownloadTask(url, dir)
    task.setOnFinishCallbackFun onFinish@{
      if (!task.isSuccess) return@onFinish
      val resultFile = task.resultFile ?: error("Required value was null.")
      onManifestDownloadDone(resultFile)
    }

    add(task)
  }

  private fun onLandscapeShortIdKnown(landscapeShortId: String) {
    print("onLandscapeShortIdKnown(), shortId=" + landscapeShortId)
    FilePurgeManager.instance.addWatchedTask(this)
    this.landscapeShortId = landscapeShortId
    downloadManifest(landscapeShortId)
  }

  internal fun onManifestDownloadDone(resultFile: DirectoryPath) {
    val task = LandscapeManifestDiskLoadTask(
      "file://" + resultFile.normalize().parent // the landscape's folder, where the manifest was downloaded
    )
    task.onFinishSignal.addListener {
      if (!task.isSuccess) {
        val error = task.error
        val isCancelled = task.isCancelled
        print("onManifestLoadDone(), error=$error, isCancelled=$isCancelled")
        return@addListener
      }
      print("DownloadRandomLandscapeManifestTask, onFinish(), landscapeShortId=$landscapeShortId")
      manifest = checkNotNull(task.result)
      onManifestLoadDone()
    }
    add(task)
  }

  private fun onManifestLoadDone() {
    val randomController = YoModel.landscapeManager.randomController
    val manifest = checkNotNull(manifest)
    val landscapeShortId = checkNotNull(landscapeShortId)
    val id = LandscapeServer.resolveFenneRenId(landscapeShortId)
    randomController.onNextReady(id)
    // Photo and mask are always fetched; depth and parallax maps only when the default view
    // declares them.
    val fileNames = mutableListOf("photo.jpg", "mask.png")

    val view = manifest.defaultView
    if (view.depthInfo != null) {
      fileNames.add("depth_map.jpg")
    }
    if (view.parallaxInfo != null) {
      fileNames.add("parallax_map.jpg")
    }

    val dir = DirectoryPath(LandscapeServer.resolveCachePath(landscapeShortId))

    // Cleared first so a repeated load does not append duplicate pairs.
    downloadPairs.clear()
    fileNames.forEach {
      downloadPairs.add(
        UrlAndDir(
          LandscapeServer.resolvePhotoFileUrl(
            shortId = landscapeShortId,
            fileName = it
          ),
          dir
        )
      )
    }
  }

  /**
   * Converts the short id to the full id before comparing it with currentId and historyList, which
   * hold full ids.
   */
  internal fun onVistaLandscapeIdReady(vistaShortId: String) {
    var landscapeShortId = vistaShortId
    print("onVistaLandscapeIdReady(), shortId=$landscapeShortId")
    val randomController = YoModel.landscapeManager.randomController
    val currentId = randomController.currentId
    val id = LandscapeServer.resolveFenneRenId(landscapeShortId)
    print("onVistaLandscapeIdReady(), shortId=$landscapeShortId, currentId=$currentId")
    var duplicate = id == currentId
    if (duplicate) {
      print("current duplicate $id")
    }
    val historyList = randomController.historyList

    if (!duplicate) {
      historyList.forEachIndexed { _, h ->
        if (id == h) {
          print("history duplicate $h")
          duplicate = true
        }
      }
    }

    // these landscapes are skipped for some locations and for the "uk" language
    val miamiIds = arrayOf("2532", "2653", "2614", "2645", "108", "1080", "2119", "539", "84")
    val isMiamiId = miamiIds.contains(landscapeShortId)
    val locationInfo = LocationCache.getInfo(YoModel.locationManager.resolveSelectedId())
    val isMiamiLandscape = isMiamiId && (locationInfo.isRestricted() || LocaleManager.getLanguage() == "uk")

    // After three retries a rejected id is replaced by the first history entry, or kept when the
    // history is empty.
    if (duplicate || isMiamiLandscape) {
      if (randomizeVistaLandscapeAttemptCount < 3) {
        randomizeVistaLandscapeOnServer(id)
        randomizeVistaLandscapeAttemptCount++
        return
      }
      if (!historyList.isEmpty()) {
        landscapeShortId = LandscapeServer.getShortId(historyList[0])
      }
    }
    onLandscapeShortIdKnown(landscapeShortId)
  }

  private fun randomizeVistaLandscapeOnServer(landscapeId: String) {
    val randomController = YoModel.landscapeManager.randomController
    val url = LandscapeServer
      .addBaseParams(LandscapeServer.RANDOMISE_LANDSCAPE_SCRIPT_URL)
    print("randomizeVistaLandscapeOnServer, url=$url")
    val currentId = landscapeId
    // Example query tail: the base parameters plus "&current=<short id>&counter=<controller
    // counter>".
    val url2 = url + "&current=" + LandscapeServer.getShortId(currentId)
    val url3 = url2 + "&counter=" + randomController.counter
    val downloadTask =
      JsonDownloadTask(url3)
    val task: JsonDownloadTask
    task = downloadTask
    task.setOnFinishCallbackFun onFinish@{
      print("downloadTask.onFinishCallback(), success=" + task.isSuccess)
      if (!task.isSuccess) return@onFinish
      val json = JsonElements.asJsonObject(
        checkNotNull(task.jsonElement)
      )
      val shortId = JsonUtils.getString(json, "id")
      // A response without an id ends the whole task with an error; a failed download returns
      // without further action.
      if (shortId == null) {
        errorFinish(RsError("error", "shortId is null"))
        return@onFinish
      }
      onVistaLandscapeIdReady(shortId)
    }
    add(downloadTask)
  }

  /**
   * Waits for the model load, or runs at once if it has already finished, and requests a random id
   * only on success.
   */
  override fun doInit() {
    randomizeVistaLandscapeAttemptCount = 0
    Task2.runWhenFinishedOrNow(YoModel.loadTask) { isSuccess ->
      if (isSuccess) {
        randomizeVistaLandscapeOnServer(YoModel.landscapeManager.randomController.currentId)
      }
    }
    addOrNot(YoModel.loadTask)
  }

}
