/*
 * Decides whether snow should show from the weather's precipitation and whether the landscape is
 * playing, rechecked on attach and on full or weather updates. snowVisible caches the last state,
 * so showSnow and hideSnow run only when it changes, and detach hides the snow if it was shown.
 */
package app.scenery2

import landscape2.LandscapePart
import landscape4.UpdateDelta

class SnowVisibilityLayer: LandscapePart() {
    private var snowVisible = false

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all || delta.weather) {
            updateSnowVisibility()
        }
    }

    override fun onAttachShallow() {
        updateSnowVisibility()
    }

    override fun onDetach() {
        if (snowVisible) {
            snowVisible = false
            hideSnow()
        }
    }

    private fun updateSnowVisibility() {
        val context = context2
        val weather = context.getWeather()
        // Snow shows only while it snows and the landscape plays.
        val visible = weather.sky.precipitation.isSnow() && isLandscapePlaying()
        if (snowVisible == visible) {
            return
        }
        snowVisible = visible
        if (visible) {
            showSnow()
        } else {
            hideSnow()
        }
    }

    private fun showSnow() {
    }

    private fun hideSnow() {
    }
}
