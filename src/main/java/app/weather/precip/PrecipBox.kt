/*
 * Hosts a rain part and a snow part for a landscape. After attach it adds both to the container
 * and starts them if the landscape is playing. It resizes both to the view when started, follows
 * playback state on visibility changes, and pauses both on detach.
 */
package app.weather.precip

import landscape4.LandscapeContext
import landscape2.LandscapePart

class PrecipBox(context: LandscapeContext) : LandscapePart() {
    private val rainBox = RainBox(context)
    private val snowBox = SnowView(context)

    init {
        name = "precipBox"
    }

    override fun onDetach() {
        rainBox.setPlay(false)
        snowBox.setPlay(false)
    }

    override fun onStarted() {
        val surfaceView = landscape
        val width = surfaceView.viewWidth
        val height = surfaceView.viewHeight
        // If either dimension is -1 the resize is skipped, and both boxes keep their earlier size.
        if (width == -1 || height == -1) return

        snowBox.setSize(width.toFloat(), height.toFloat())
        rainBox.setSize(width.toFloat(), height.toFloat())
    }

    override fun onVisibleChanged(value: Boolean) {
        rainBox.setPlay(isLandscapePlaying())
        snowBox.setPlay(isLandscapePlaying())
    }

    override fun onAttachComplete() {
        super.onAttachComplete()
        container.addChild(rainBox)
        container.addChild(snowBox)
        rainBox.setPlay(isLandscapePlaying())
        snowBox.setPlay(isLandscapePlaying())
    }
}
