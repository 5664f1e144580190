/*
 * Joins a group's server description with its device-side flags, filled from one database row by
 * read.
 */
package yo.lib.mp.model.landscape.showcase

import app.analytics.Analytics2
import app.database.LandscapeGroup
import app.json.JsonUtils

class GroupModel {
    var groupId: Long = 0
    lateinit var serverModel: ServerGroupModel
    var localModel: LocalGroupModel = LocalGroupModel()

    /**
     * serverModel is lateinit, so reading it before this call throws; localJson is parsed into a
     * fresh LocalGroupModel, and the old one is replaced.
     */
    fun read(serverModel: ServerGroupModel, entity: LandscapeGroup) {
        Analytics2.checkThread()
        val localJson = JsonUtils.parseElement(entity.localJson)
        this.localModel = LocalGroupModel.fromJson(localJson)
        this.groupId = entity.groupId
        this.serverModel = serverModel
    }
}
