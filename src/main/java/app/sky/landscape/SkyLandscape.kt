/*
 * Defines a landscape that holds only sky. createLandscape builds a LandscapeInfo with a manifest
 * named "Sky" and runs setup with it. doInit installs SkyHorizon as the view, so the horizon is
 * sized from this landscape's dimensions.
 */
package app.sky.landscape

import landscape4.LandscapeContext
import landscape2.Landscape
import landscape2.SkyColors
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

class SkyLandscape() : Landscape() {

    fun createLandscape(context: LandscapeContext) {
        val landscapeInfo = LandscapeInfo("com.yowindow.sky")
        val manifest = LandscapeManifest()
        manifest.name = "Sky"
        landscapeInfo.setManifest(manifest)
        name = "SkyLandscape"
        setup(context, landscapeInfo)
        info = landscapeInfo
    }


    /**
     * The base line is the full view height, which is the bottom of the view.
     */
    override fun getBaseY(): Int {
        return viewHeight
    }

    override fun doInit() {
        if (context.mode == 4) {
            // Fixed loader colors apply only in mode 4; other modes keep the loader group's
            // current colors.
            loaderGroup.setColors(SkyColors(-13604416, -11235634, -7816993))
        }

        setView(SkyHorizon(this))
    }

    override fun toString(): String {
        return "SkyLandscape"
    }

    companion object
}
