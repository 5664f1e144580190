/*
 * Shows an Egg in a landscape view, using EggActor's behaviour unchanged.
 */
package app.ocean

import app.pelsalix.EggActor
import landscape2.LandscapeView
import yo.lib.mp.model.landscape.pelsaLix.Egg

class EggView(egg: Egg, landscapeView: LandscapeView) : EggActor(egg, landscapeView) {
}
