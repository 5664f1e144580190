package yo.lib.mp.model.landscape.showcase

import runtime.Clock
import debug.DebugFlags

import app.json.JsonUtils

import app.analytics.Logger

import rs.core.print

import time.toMillis

import app.analytics.Analytics2

import app.database.LandscapeGroup
import app.database.LandscapeShowcase

import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

class ShowcaseModel {
  var id = 0L
  var timestamp = 0L
  var groupCount = 0L
  var versionCheckTimestamp = 0L

  /**
   * The model fetched from the server
   */
  lateinit var serverModel: ServerShowcaseModel

  lateinit var serverJsonString: String
  var groups = mutableListOf<GroupModel>()

  /**
   * Map of [ShowcaseLandscapeModel] by landscape id (short id).
   * Updated in [updateLandscapeMap], which is called after [read] or [updateWithServerJson] method.
   * It provides a quick way to retrieve landscape model by its id.
   */
  private val shortIdToLandscapeModel = HashMap<Int, ShowcaseLandscapeModel>()

  fun isLoaded(): Boolean {
    Analytics2.checkThread()
    return ::serverModel.isInitialized
  }

  /**
   * Whether the last version check timestamp is getting old
   */
  fun isVersionCheckTimedOut(): Boolean {
    Analytics2.checkThread()
    // Debug builds time out after one hour (3,600,000 ms), release builds after 24 hours
    // (86,400,000 ms).
    val timeOutMs = if (DebugFlags.isDebug) 60L * 60 * 1000 else 24L * 60 * 60 * 1000
    return Clock.now() - versionCheckTimestamp > timeOutMs
  }

  fun read(entity: LandscapeShowcase, groupEntities: List<LandscapeGroup>) {
    Analytics2.checkThread()
    id = entity.id
    timestamp = entity.timestamp.toMillis()
    groupCount = entity.groupCount
    versionCheckTimestamp = entity.versionCheckTimestamp

    // Without stored server JSON the method returns here, so serverModel stays uninitialized and
    // isLoaded() reports false.
    serverJsonString = entity.serverJson ?: return
    val serverJson = try {
      JsonUtils.parseElement(serverJsonString)
    } catch (e: Exception) {
      // The raw text is logged before rethrowing so an unparseable stored payload can be
      // inspected.
      Logger.w("text", serverJsonString)
      throw e
    }
    serverModel = ServerShowcaseModel.fromJson(serverJson)
    groups = mutableListOf()
    for (groupEntity in groupEntities) {
      val model = GroupModel()
      // Group rows whose id is absent from the server model are dropped rather than kept without
      // server data.
      val serverGroupModel = serverModel.groupMap()[groupEntity.groupId] ?: continue
      model.read(serverGroupModel, groupEntity)
      groups.add(model)
    }

    updateLandscapeMap()
  }

  /**
   * Applies a showcase received from the server.
   * Landscapes and groups that were not known before are marked as new.
   */
  fun updateWithServerJson(serverJsonString: String, serverModel: ServerShowcaseModel) {
    Analytics2.checkThread()
    this.serverJsonString = serverJsonString
    this.serverModel = serverModel
    timestamp = serverModel.versionTimestamp.toMillis()
    groupCount = serverModel.totalGroupCount.toLong()
    val now = Clock.now()
    val newLandscapeIds = mutableListOf<Int>()
    // The previous groups are kept locally so existing local state can be carried over before the
    // list is replaced.
    val groups = groups
    this.groups = mutableListOf()
    for (serverGroup in serverModel.groups) {
      val group = GroupModel()
      group.groupId = serverGroup.id
      group.serverModel = serverGroup
      val localGroup = groups.firstOrNull { group.groupId == it.groupId }
      if (localGroup != null) {
        group.localModel = localGroup.localModel
        // Runs before updateLandscapeMap, so the lookup still reflects the old landscape map and
        // finds only landscapes absent from it.
        newLandscapeIds.addAll(collectNewLandscapeIds(serverGroup))
      } else if (groups.isNotEmpty()) {
        // Group not known before: mark it as new
        group.localModel.timestamp = now
        group.localModel.isNew = true
        group.localModel.isNotified = false
      }
      this.groups.add(group)
    }

    updateLandscapeMap()

    print("ShowcaseModel", "updateWithServerJson: groups=${this.groups.size}")
    if (newLandscapeIds.isNotEmpty()) {
      // Marking is posted to the main thread, so the info collection is updated after this method
      // returns.
      Clock.mainThread().post {
        print("ShowcaseModel", "updateWithServerJson: new landscapes ${newLandscapeIds.size}")
        markNewLandscapes(newLandscapeIds)
      }
    }
  }

  /*
  Collect ids of landscapes that are not in the current model.
   */
  private fun collectNewLandscapeIds(serverGroupModel: ServerGroupModel): List<Int> {
    val newLandscapeIds = mutableListOf<Int>()
    for (serverLandscapeModel in serverGroupModel.landscapes) {
      val id = serverLandscapeModel.id
      // Only presence in the map matters; the looked-up value is not used.
      val serverLandscapeModel1 = shortIdToLandscapeModel[id]
      if (serverLandscapeModel1 == null) {
        newLandscapeIds.add(id)
      }
    }
    return newLandscapeIds
  }

  /*
  Mark landscapes as new in the info collection,
  creating info instances if they don't exist.
   */
  private fun markNewLandscapes(newLandscapeIds: List<Int>) {
    val timestamp = Clock.now()
    for (shortId in newLandscapeIds) {
      // Short ids are numeric; they are turned into a full landscape id before looking up the info
      // collection.
      val fenneRenId = LandscapeServer.resolveFenneRenId(shortId.toString())
      var info = LandscapeInfoCollection.getOrNull(fenneRenId)
      if (info == null) {
        info = LandscapeInfo(fenneRenId)
        LandscapeInfoCollection.put(info)
      }
      print("New landscape found in ShowcaseModel, shortId=${shortId}")
      info.setNew(true)
      info.setNotified(false)
      info.setTimestamp(timestamp)
    }
  }

  private fun updateLandscapeMap() {
    // Rebuilt from scratch so landscapes of removed groups do not linger; on a duplicate id, the
    // later group wins.
    shortIdToLandscapeModel.clear()
    for (group in this.groups) {
      val serverModel = group.serverModel
      for (landscapeIndex in 0..<serverModel.landscapes.size) {
        val landscapeModel = serverModel.landscapes[landscapeIndex]
        shortIdToLandscapeModel[landscapeModel.id] = landscapeModel
      }
    }
  }
}
