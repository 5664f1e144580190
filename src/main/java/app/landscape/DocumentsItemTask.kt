/*
 * Wraps one document-backed landscape stub in a ResultTask. doRun builds the full item through
 * DocumentsLandscapeRepository.buildItem, and produceResult hands it back, or null when building
 * failed.
 */
package app.landscape

import app.organizer.LandscapeViewItem
import rs.core.task.ResultTask

class DocumentsItemTask internal constructor(private val repository: DocumentsLandscapeRepository, private val item: LandscapeViewItem): ResultTask<LandscapeViewItem>() {
    var result: LandscapeViewItem? = null

    override fun doRun() {
        result =  DocumentsLandscapeRepository.buildItem(repository, item)
    }

    override fun produceResult(): LandscapeViewItem? {
        return result
    }
}
