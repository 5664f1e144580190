@file:JvmName("YoStorageExtensionsKt")

package yo.lib.mp.model

import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

/** The landscape storage the Host installs at start, as the document-tree storage it is. */
val YoStorage.landscapeStorage: LandscapeStorage
    get() = landscapeStorageAccess as LandscapeStorage
