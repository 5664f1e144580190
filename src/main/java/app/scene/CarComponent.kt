/*
 * Base script for a Car, exposing its actor typed as Car.
 */
package app.scene

import rs.lib.mp.gl.actor.Actor2dScript

abstract class CarComponent(car: Car) : Actor2dScript(car) {
    val car: Car = actor as Car

}
