/*
 * Carries the outcome of the landscape organizer back to its caller: a result code from the
 * companion constants, plus flags and ids saying what changed. All fields are mutable plain Java
 * fields that the producer fills in after construction. resultCode defaults to 0, which matches
 * none of the constants.
 */
package yo.lib.mp.model.ui

class LandscapeOrganizerResult(var resultCode: Int = 0) {
    @JvmField
    var landscapeId: String? = null

    @JvmField
    var isLandscapeUnlocked = false

    @JvmField
    var isInvalidated = false

    @JvmField
    var isLandscapeCreated = false

    @JvmField
    var isLandscapeModified = false

    @JvmField
    var isGalleryAndCameraButtonsDiscovery = false

    @JvmField
    var landscapeName: String? = null

    @JvmField
    var surpriseId: String? = null

    @JvmField
    var selectedLandscapeId: String? = null

    @JvmField
    var geoLandscapeBinding: String? = null

    companion object {
        const val RESULT_CODE_OK = 10
        const val RESULT_CODE_CANCEL = 11
        const val RESULT_CODE_DELETED = 12
        const val RESULT_CODE_EDITED = 13
        const val RESULT_CODE_SURPRISE = 14
        const val RESULT_CREATE_LANDSCAPE_CAMERA = 15
        const val RESULT_CREATE_LANDSCAPE_GALLERY = 16
        const val RESULT_EDIT_HORIZON_LEVEL = 17
        const val RESULT_EDIT_PAN = 18
        const val RESULT_EDIT_SKY = 19
    }
}
