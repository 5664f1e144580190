/*
 * Sizes the sky model to this landscape's view so its horizon lies at the view height, or at the
 * manifest's horizon level when one is set. onStarted first applies a DPI-based scale. It then
 * applies the horizon level, but only once both view dimensions are known and the landscape is
 * visible. updateLayerPosition reapplies the horizon on every layout change.
 */
package app.sky.landscape

import device.DeviceInfo
import landscape2.Landscape
import landscape2.LandscapeView

class SkyHorizon(landscape: Landscape) : LandscapeView(landscape) {

    override fun onStarted() {
        val dataContainer = checkNotNull(dataContainer)
        val glHorizon = dataContainer.sky.model
        // The scale grows with screen density, for example 320 dpi gives 320 / 160 * 1.2 = 2.4.
        glHorizon.setDpiScale(DeviceInfo.getDpi() / 160f * 1.2f)
        val landscapeWidth = this.landscape.viewWidth.toFloat()
        var landscapeHeight = this.landscape.viewHeight.toFloat()
        // A width or height of -1 returns early and leaves the model unsized.
        if (landscapeWidth == -1f || landscapeHeight == -1f) {
            return
        }

        if (!this.landscape.isVisible) {
            return
        }
        applyHorizonLevel()
    }

    override fun measureOcclusion(f: Float, f1: Float, f2: Float): Float {
        return 1f
    }

    override fun updateLayerPosition() {
        applyHorizonLevel()
    }

    private fun applyHorizonLevel() {
        val dataContainer = checkNotNull(dataContainer)
        val landscapeWidth = this.landscape.viewWidth.toFloat()
        var landscapeHeight = this.landscape.viewHeight.toFloat()
        if (landscapeWidth == -1f || landscapeHeight == -1f) {
            return
        }
        // A manifest horizon level other than -1 replaces the view height. For example, width
        // 1080, horizonLevel 1200 and scale 2.4 give a model size of 450 x 500 and a sun X
        // override of 450.
        val horizonLevel = this.viewInfo.manifest.horizonLevel
        if (horizonLevel != -1) {
            landscapeHeight = horizonLevel.toFloat()
        }
        val glHorizon = checkNotNull(dataContainer.sky.model)
        val scale = glHorizon.getScale()
        // The offset is reset to the origin on each call, so the size alone places the horizon.
        glHorizon.setOffset(0f, 0f)
        glHorizon.setSize(landscapeWidth / scale, landscapeHeight / scale)
        glHorizon.setSunXOverride(landscapeWidth / scale)
    }
}
