package app.database

/**
 * isFirstLoad is stored as a Long, not a Boolean, matching its SQL column.
 */
data class LandscapeShowcase(
  val id: Long,
  val timestamp: String,
  val groupCount: Long,
  val isFirstLoad: Long,
  val versionCheckTimestamp: Long,
  val serverJson: String?
) {
  // Rendered with the table's own name and column names.
  override fun toString(): String =
    "Landscape_showcase(id=$id, timestamp=$timestamp, group_count=$groupCount, is_first_load=$isFirstLoad, version_check_timestamp=$versionCheckTimestamp, server_json=$serverJson)"
}
