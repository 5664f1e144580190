/*
 * Builds the list of debug menu entries, each pairing a label with a command id. buildItems
 * rebuilds the list from scratch on every call. The flags it checks decide which entries appear,
 * and the insertion order decides their positions.
 */
package app.activity

import debug.DebugFlags
import device.DeviceInfo
import rs.lib.mp.ui.ScopedViewModel
import rs.lib.mp.ui.ListMenuItem
import app.model.StoreConfig
import yo.lib.mp.model.YoModel

class DebugMenu: ScopedViewModel() {
    companion object {
        private val serverCommand = "server"
        private val rootDomainCommand = "rootDomain"
        private val mapServerCommand = "mapServer"

        /**
         * The server-related command ids are exposed through these getters so that code outside
         * the class can match the commands selected from the menu.
         */
        fun getMapServerCommand(): String {
            return mapServerCommand
        }

        fun getRootDomainCommand(): String {
            return rootDomainCommand
        }

        fun getServerCommand(): String {
            return serverCommand
        }
    }

    override fun onDispose() {
    }

    val items = mutableListOf<ListMenuItem>()

    fun buildItems() {
        items.clear()
        items.addAll(listOf(
            ListMenuItem("Test 2", "test2"),
            ListMenuItem("Dump Sprite Tree", "dumpSpriteTree")))
        // Devices that are not developer devices get only the first two entries.
        if (!DeviceInfo.isDeveloperDevice()) return

        items.addAll(listOf(
            ListMenuItem("Dump Device info", "dumpDeviceInfo"),
            ListMenuItem("Dump Options", "dumpOptions"),
            ListMenuItem("Call garbage collector", "gc"),
            ListMenuItem("Test crash", "testCrash"),
            ListMenuItem("Clean landscape cache", "cleanLandscapeCache"),
            ListMenuItem("Check showcase updates", "checkShowcaseUpdates")
        ))

        if (DebugFlags.debug) {
            items.add(0, ListMenuItem("YoServer", serverCommand))
            // Entries inserted at fixed positions depend on the earlier inserts. With debug on,
            // the server entries take indices 0 and 1 and "Root domain" follows at 2. With only
            // developer on, "Root domain" lands at 2, after "Dump Sprite Tree".
            items.add(1, ListMenuItem("Map server", mapServerCommand))
        }

        if (DebugFlags.developer) {
            items.add(2, ListMenuItem("Root domain", rootDomainCommand))
        }

        if (StoreConfig.isDiscardAllowed && (YoModel.licenseManager.isUnlimited || YoModel.licenseManager.isTrial)) {
            // This insert runs last among the index inserts, so it heads the list whenever it
            // applies.
            items.add(0, ListMenuItem("Discard unlimited", "discardUnlimited"))
        }

        if (DebugFlags.developer) {
            items.add(ListMenuItem("Temperature leap notification", "temperatureLeapNotification"))
            items.add(ListMenuItem("Rain notification", "rainNotification"))
            items.add(ListMenuItem("TimeSwipeTutorial", "timeSwipeTutorial"))

            if (DeviceInfo.isTv()) {
                items.add(ListMenuItem("Old landscape organizer", "oldLandscapeOrganizer"))
            }
        }
    }
}
