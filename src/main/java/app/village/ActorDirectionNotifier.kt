/*
 * Zero-argument callback that forwards each invoke to the script's applyActorDirection.
 */
package app.village

internal class ActorDirectionNotifier(private val script: ScriptBase2) : () -> Unit {
    override fun invoke() {
        script.applyActorDirection()
    }
}
