package app.database

/**
 * expirationGmt is kept as text, not as a number like the landscape expiration column.
 */
data class AppdataFile(
  val filePath: String,
  val expirationGmt: String
) {
  // Rendered with the table's own name and column names.
  override fun toString(): String = "Appdata_files(file_path=$filePath, expiration_gmt=$expirationGmt)"
}
