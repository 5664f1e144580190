/*
 * Builds actions by class key. Each key keeps its creators in registration order, and create
 * returns the first Action that one of them yields, stamped with that key as its type.
 */
package app.animal.action

import kotlin.reflect.KClass

class ActionFactory {
  private val creators = LinkedHashMap<KClass<*>, ArrayList<(Array<out Any?>) -> Any?>>()

  fun register(id: KClass<*>, creatorFunc: (Array<out Any?>) -> Any?) {
    creators.getOrPut(id, { arrayListOf() }).add(creatorFunc)
  }

  fun create(id: KClass<*>, vararg args: Any?): Action {
    val actionCreators = creators[id] ?: throw NoSuchElementException("Unregistered type: $id")
    for (creator in actionCreators) {
      try {
        // A creator that throws, returns null or returns a non-Action fails here; the error is
        // swallowed and the next creator is tried.
        val action = creator(args) as Action
        action.type = id
        return action
      } catch (ignore: Exception) {
      } catch (ignore: Error) {
      }
    }
    throw NoSuchElementException("Unregistered constructor for $id")
  }
}
