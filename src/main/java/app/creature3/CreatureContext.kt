/*
 * Bundles what a Creature is built from; `landscape` must be non-null by then, since the
 * constructor checks it.
 */
package app.creature3

import landscape2.Landscape
import landscape2.LandscapeView
import app.weather2.WeatherState
import app.skeleton.ArmatureFactoryCollection

abstract class CreatureContext {
    var landscape: LandscapeView? = null
    var factory: Landscape? = null
    var scriptHolder: WeatherState? = null
    lateinit  var armatureFactories: ArmatureFactoryCollection
}
