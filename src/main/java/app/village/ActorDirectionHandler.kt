/*
 * Callback object whose every invoke calls applyActorDirection on its script.
 */
package app.village

internal class ActorDirectionHandler(private val script: ScriptBase2) : () -> Unit {
    override fun invoke() {
        script.applyActorDirection()
    }
}
