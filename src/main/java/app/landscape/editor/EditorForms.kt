package app.landscape.editor

import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest

/** The manifest's default view, in the getter form the editor fragments call. */
fun LandscapeManifest.getDefaultView(): LandscapeViewManifest = defaultView
