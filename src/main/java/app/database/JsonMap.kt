package app.database

/**
 * Both id and json are non-null, matching the !! reads in queryJson.
 */
data class JsonMap(
  val id: String,
  val json: String
) {
  // Rendered with the table's own name.
  override fun toString(): String = "Json_map(id=$id, json=$json)"
}
