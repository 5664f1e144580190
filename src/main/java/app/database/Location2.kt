/*
 * Holds one location id with its JSON text as a value type.
 */
package app.database

data class Location2(
  val locationId: String,
  val json: String
) {
  override fun toString(): String = "Location(locationId=$locationId, json=$json)"
}
