/*
 * A GL surface built on the window's context whose surface-created hook does nothing.
 */
package app.gl.scene

import base.AndroidWindow
import yo.lib.gl.AppGlSurface

class AppGlRenderer(app: AndroidWindow): AppGlSurface(app.context) {

    override fun doGlSurfaceCreated() {
    }
}
