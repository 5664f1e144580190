/*
 * Pairs a raw showcase JSON string with its parsed server model.
 */
package yo.lib.mp.model.landscape.showcase

data class ShowcaseResponseWrapper(
  val json: String,
  val serverShowcase: ServerShowcaseModel,
)
