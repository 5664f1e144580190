/*
 * Builds the landscape repository for a category: a document-backed one when SAF access is
 * available and landscape storage is initialized, otherwise a file-backed one. Both start active,
 * with title visibility taken from the debug flags.
 */
package app.landscape

import debug.DebugFlags
import xb.StorageAccessHolder
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

object LandscapeItemFactory {
    fun createItem(categoryId: String): LandscapeRepository2 {
        val useDocumentStore = StorageAccessHolder.isSafAvailable() && YoStorage.landscapeStorage.isInitialized()
        if (useDocumentStore) {
            val item = DocumentsLandscapeRepository(categoryId)
            item.isActive = true
            item.titleVisible = DebugFlags.showTitles
            return item
        }

        val item = FileLandscapeRepository(categoryId)
        item.isActive = true
        item.titleVisible = DebugFlags.showTitles
        return item
    }

}
