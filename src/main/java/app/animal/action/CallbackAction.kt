/*
 * Runs a one-off callback on the character as soon as it starts, then returns straight to
 * thinking.
 */
package app.animal.action

import app.village.ScriptBase2

class CallbackAction(
  private val callback: (ScriptBase2) -> Unit,
) : Action() {
  private val description = "callback"

  override fun describe(): String {
    return description
  }

  override fun start() {
    callback(character)
    queueThinking()
  }
}
