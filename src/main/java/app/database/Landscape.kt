package app.database

/**
 * Flags such as is_new and like_status are held as Long, since SQLite has no boolean column type.
 */
data class Landscape(
    val landscape_id: String,
    val is_new: Long,
    val is_notified: Long,
    val like_status: Long,
    val is_reload_pending: Long,
    val timestamp: Long?,
    val portrait_info: String?,
    val landscape_info: String?,
    val files_expiration_gmt: Long,
    val trial_days_counter: Long,
    val is_trial_day_notification_pending: Long,
    val trial_timestamp: Long,
    val server_json: String?,
    val views_json: String?,
    val custom_json: String?,
    val is_rewarded_trial: Long,
    val open_counter: Long,
    val server_version_check_timestamp: Long
)
