package res

import yo.app.R

/**
 * Layout ids the screens inflate, as the resource build assigns them.
 */
object LayoutIds {
    @JvmField
    val unlock_dialog = R.layout.unlock_dialog

    @JvmField
    val unlock_dialog_mobile = R.layout.unlock_dialog_mobile

    @JvmField
    val storagePermissionDialog = R.layout.storage_permission_dialog

    @JvmField
    val dialog_list_choice = R.layout.dialog_list_choice

    /** The sky behind a notification time bar cell (TimeBarWidget). */
    @JvmField
    val skyBackground = R.layout.notify_sky_background

    /** The content of a TransientNotification (the editor's hints): its message. */
    @JvmField
    val transientNotification = R.layout.transient_notification_content

    @JvmField
    val body_list_choice_item = R.layout.body_list_choice_item
}
