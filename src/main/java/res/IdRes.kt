package res

import yo.app.R

/**
 * View ids the screens look up, as the resource build assigns them.
 */
object IdRes {
    /**
     * The text of the weather provider list's error row (res.LayoutRes.c).
     */
    @JvmField
    val r = R.id.mainui_error_text

    @JvmField
    val image = R.id.image

    @JvmField
    val title = R.id.title

    @JvmField
    val message = R.id.message

    @JvmField
    val unlock_button = R.id.unlock_button

    @JvmField
    val remindMe = R.id.remind_me

    @JvmField
    val ok_button = R.id.ok_button

    @JvmField
    val subtitle = R.id.subtitle

    @JvmField
    val radio_button = R.id.radio_button

    @JvmField
    val progress = R.id.progress

    @JvmField
    val icon = R.id.icon

    /** The sky layers behind a notification time bar cell (TimeBarWidget). */
    @JvmField
    val skyTop = R.id.sky_top

    @JvmField
    val skyBottom = R.id.sky_bottom

    @JvmField
    val gradientTop = R.id.sky_gradient_top

    @JvmField
    val gradientBottom = R.id.sky_gradient_bottom

    /** The landscape card dialog's fragment: the container of fragment_host_activity. */
    @JvmField
    val dialogFragmentContainer = R.id.fragment_container

    @JvmField
    val text = R.id.text

    /** The likes area's load progress (landscape card's server info). */
    @JvmField
    val idLoadProgress = R.id.load_progress

    /** The text under a ProgressView's spinner ("Please wait..."). */
    @JvmField
    val progressText = R.id.progress_text
}
