/*
 * Builds the "native" landscape category for the organizer. composeItemList calls loadItems, which
 * turns each id in NativeLandscapeIds.IDS that has an entry in LandscapeInfoCollection into a
 * LandscapeViewItem with a localized title, a thumbnail URL and lock flags set by the companion
 * helper. The list is kept in items so that later updates can find an item's position.
 * handleCollectionInfoChange reacts to collection changes for the tracked item, fills in its
 * thumbnail once its info is present, and emits an update with its index through itemsChanged.
 * release drops the collection subscription and clears the itemsChanged listeners.
 */
package app.landscape.category

import app.locale.LocaleManager
import app.organizer.CategoryViewItem
import app.organizer.LandscapeSelectionItem
import app.organizer.LandscapeViewItem
import runtime.Clock
import landscape.comment.LocationParams
import rs.core.event.FunctionSignal
import rs.core.event.ListenerFactory
import rs.core.event.ObjectEventListener
import rs.core.file.StorageRoots
import rs.core.print
import device.DeviceInfo
import app.model.StoreConfig
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.options.DebugOptions

private const val TAG = "NativeLandscapeRepository"

class NativeLandscapeRepository : LandscapeCategoryProvider {
    /**
     * Emits LandscapeSelectionItem updates that carry an index into items; release clears its
     * listeners.
     */
    val itemsChanged = FunctionSignal()
    private var item: LandscapeViewItem? = null
    private var language: String? = null
    private var country: String? = null
    private var items: List<LandscapeViewItem> = ArrayList()

    private val changeListener: ObjectEventListener<Any?> = ListenerFactory.fromLambda { handleCollectionInfoChange() }

    /**
     * Only native ids are accepted: a non-native id throws an Error, and a null id fails
     * checkNotNull.
     */
    private fun nativeThumbnailUrl(info: LandscapeInfo): String {
        val landscapeId = checkNotNull(info.id)
        if (!LandscapeInfo.isNative(landscapeId)) throw Error("NOT supported")
        return NativeLandscapeHelper.buildThumbnailUrl(landscapeId)
    }

    private fun handleCollectionInfoChange() {
        val item = this.item ?: return
        if (!LandscapeInfoCollection.has(item.landscapeId)) return
        // Unsubscribing as soon as the id is present stops further callbacks, even when the info
        // or thumbnail checks below return early.
        LandscapeInfoCollection.onChange.unsubscribe(changeListener)
        val info = LandscapeInfoCollection.getOrNull(item.landscapeId) ?: return
        if (item.thumbnailUrl != null) {
            return
        }
        item.thumbnailUrl = nativeThumbnailUrl(info)

        print(TAG, "handleCollectionInfoChange: info update for ${item.landscapeId}")
        // indexOf finds the item only if it is the same object stored by loadItems; -1 means it is
        // not in the current list, and then no update is emitted.
        val pos = items.indexOf(item)
        if (pos > -1) {
            itemsChanged.emit(LandscapeSelectionItem.createUpdate(pos, item))
        }
    }

    private fun loadItems(): List<LandscapeViewItem> {
        print(TAG, "loadItems: started")
        val t = Clock.now()
        val list = listOf(*NativeLandscapeIds.IDS)
        val items = ArrayList<LandscapeViewItem>(list.size + 1)

        for (landscapeId in list) {
            // Ids that have no info yet are skipped, so the category can hold fewer items than
            // IDS.
            val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: continue
            val manifest = info.manifest
            val title = LocaleManager.getString(checkNotNull(manifest.name))
            val item = LandscapeViewItem("native", checkNotNull(info.id))
            item.info = info
            item.title = title
            item.thumbnailUrl = nativeThumbnailUrl(info)
            // A title shows only when the localized name is non-empty, and it is hidden again for
            // premium-locked items unless the store is limited.
            item.showTitle = title.isNotEmpty()
            NativeLandscapeHelper.updateViewItemFlags(item)
            if (item.isPremium and !StoreConfig.isStoreLimited()) {
                item.showTitle = false
            }
            items.add(item)
        }
        val dt = Clock.now() - t
        print(TAG, "loadItems: finished in $dt ms")
        // Kept so that handleCollectionInfoChange can compute positions against the latest list.
        this.items = items;
        return items
    }

    override fun composeItemList(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val category = CategoryViewItem("native", LocaleManager.getString("Live landscapes"))
        val items = loadItems()
        category.items.addAll(items)
        list.add(category)
        return list
    }

    fun release() {
        LandscapeInfoCollection.onChange.unsubscribe(changeListener)
        itemsChanged.clear3()
    }

    fun applyParams(params: LocationParams) {
        language = params.displayName
        country = params.resolvedLocationId
    }

    companion object NativeLandscapeHelper {

        fun buildThumbnailUrl(landscapeId: String): String {
            val landscapeNamePart = landscapeId.substring(landscapeId.lastIndexOf(".") + 1, landscapeId.length)
            val url = "assets://landscape/thumb/$landscapeNamePart.jpg"
            // The asset URL is returned as is when the device uses asset thumbnails; otherwise it
            // is resolved to a file path under the storage roots.
            if (DeviceInfo.useAssetThumbnails()) {
                return url
            }
            return "file://" + StorageRoots.resolvePath(url)
        }

        fun updateViewItemFlags(viewItem: LandscapeViewItem): Boolean {
            var isChanged = false
            val info = checkNotNull(viewItem.info)

            val licenseManager = YoModel.licenseManager
            // An item counts as locked when the license is free, the landscape is premium, and
            // either the landscape is not native or the license does not allow all native
            // landscapes.
            val isDownloaded =
                licenseManager.isFree && info.isPremium && (!info.isNative || !licenseManager.allNativeLandscapesAllowed())

            // A locked item with trialDaysCounter 0 becomes isPremium; with any other counter it
            // sets isDownloaded instead, so the two flags are never both true from this step.
            val isPremium = isDownloaded && info.trialDaysCounter == 0
            val isTrialMode = isDownloaded && info.trialDaysCounter != 0
            if (viewItem.isPremium != isPremium) {
                viewItem.isPremium = isPremium
                isChanged = true
            }
            if (viewItem.isDownloaded != isTrialMode) {
                viewItem.isDownloaded = isTrialMode
                isChanged = true
            }

            // The debug override clears both flags after isChanged has been computed, so the
            // return value reflects only the license-based change.
            if (DebugOptions.isLandscapesLockingDisabled) {
                viewItem.isPremium = false
                viewItem.isDownloaded = false
            }
            return isChanged
        }
    }
}
