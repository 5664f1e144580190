/*
 * Task counterpart for path-based landscapes: doRun stores FileLandscapeRepository.buildItem's
 * result for the stub, and produceResult returns it, or null if the stub could not be built.
 */
package app.landscape

import app.organizer.LandscapeViewItem
import rs.core.task.ResultTask

class FileItemTask internal constructor(private val repository: FileLandscapeRepository, private val item: LandscapeViewItem): ResultTask<LandscapeViewItem>() {
    var result: LandscapeViewItem? = null

    override fun doRun() {
        result =  FileLandscapeRepository.buildItem(repository, item)
    }

    override fun produceResult(): LandscapeViewItem? {
        return result
    }
}
