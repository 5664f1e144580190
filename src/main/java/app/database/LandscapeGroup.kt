package app.database

/**
 * All five fields are non-null, including both JSON strings.
 */
data class LandscapeGroup(
 val id: Long,
 val groupId: Long,
 val showcaseId: Long,
 val serverJson: String,
 val localJson: String
) {
 // Rendered with the table's own name and column names.
 override fun toString(): String =
  "Landscape_group(id=$id, group_id=$groupId, showcase_id=$showcaseId, server_json=$serverJson, local_json=$localJson)"
}
