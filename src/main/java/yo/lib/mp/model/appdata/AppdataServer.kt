/*
 * Builds appdata server URLs and local relative paths. SERVER_URL is rebuilt from the store domain
 * on each read, and landscape resources sit under the landscape directory both on the server and
 * locally.
 */
package yo.lib.mp.model.appdata

import app.model.StoreConfig
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Appdata server helpers/constants.
 */
object AppdataServer {
	@JvmStatic
	fun buildRelativePathForLandscapeResource(resourcePath: String): String {
		return "$LANDSCAPE_DIR_NAME/$resourcePath"
	}

	@JvmStatic
	fun resolveNativeLandscapePath(landscapeId: String): String? {
		// Maps an old landscape id to its new form, then looks up the short id, which may be null.
		var newId = NativeLandscapeIds.oldIdToNewId(landscapeId)
		return NativeLandscapeIds.findShortId(newId)
	}

	val SERVER_URL: String
		get() = "https://appdata.${StoreConfig.domain()}"
	const val LOCAL_DIR_NAME = "appdata"
	const val LANDSCAPE_DIR_NAME = "landscape"
	/**
	 * Resolves to appdata/landscape.
	 */
	const val LOCAL_LANDSCAPE_ROOT_PATH = "${LOCAL_DIR_NAME}/${LANDSCAPE_DIR_NAME}"
	val LANDSCAPE_ROOT_URL: String
		get() = "${SERVER_URL}/${LANDSCAPE_DIR_NAME}"

	const val FLAG_256_PATH = "flag/256"

	const val WATER_DIR_NAME = "water"

	const val WATER_NORMAL_NAME = "normal"
	const val WATER_ICE_NAME = "ice"
	const val WATER_ANIMATION_NAME = "anim"
	const val WATER_OCEAN_SOUND_PACK_NAME = "ocean_sound_pack"
}
