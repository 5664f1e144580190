/*
 * Holds one landscape record as plain values: flags and counters are Long, as SQLite integers are,
 * and the nullable fields are the ones that may be absent.
 */
package app.database

data class Landscape(
    val landscapeId: String,
    val isNew: Long,
    val isNotified: Long,
    val likeStatus: Long,
    val isReloadPending: Long,
    val timestamp: Long?,
    val portraitInfo: String?,
    val landscapeInfo: String?,
    val filesExpirationGmt: Long,
    val trialDaysCounter: Long,
    val isTrialDayNotificationPending: Long,
    val trialTimestamp: Long,
    val serverJson: String?,
    val viewsJson: String?,
    val customJson: String?,
    val isRewardedTrial: Long,
    val openCounter: Long,
    val serverVersionCheckTimestamp: Long
)
