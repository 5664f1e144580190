/*
 * Supplies vehicles by building a weighted set of vehicle symbols and picking one. The picked
 * vehicle is checked for children and scaled before it is returned.
 */
package town

import app.layers.WeightedPicker
import app.scene.AmbulanceSymbol
import app.scene.BusSymbol
import app.scene.Car
import app.scene.LorrySymbol
import app.welrivex.MotorbikeSymbol
import app.scene.PoliceCar
import app.scene.TaxiSymbol
import app.scene.WvBugSymbol
import app.galvira.WelriVex
import app.galvira.VehicleFactory
import rs.core.severe
import kotlin.random.Random

class CarFactory(welriVex: WelriVex) : VehicleFactory(welriVex) {
    private fun createCarParts(): WeightedPicker {
        // A fresh picker and all ten candidates are built on every call, with new coin flips for
        // bus detail and motorbike flip. The weights add up to 0.9.
        val carList = WeightedPicker(*arrayOf(
            0.2f to WvBugSymbol(welriVex),
            0.2f to PoliceCar(welriVex),
            0.1f to AmbulanceSymbol(welriVex),
            0.1f to TaxiSymbol(welriVex).also {
                it.onDuty = true
            },
            0.2f to LorrySymbol(welriVex),
            0.05f to BusSymbol(welriVex).also {
                if (Random.nextDouble() < 0.5) {
                    it.setLowDetail(true)
                }
            },
            0.01f to MotorbikeSymbol(welriVex).also {
                if (Random.nextDouble() < 0.5) {
                    it.flipped = true
                }
            },
            0.01f to PoliceCar(welriVex).also {
                it.setPoliceMode(true)
                it.setVisible(true)
                it.sizeRange.set(0.15f, 0.2f)
            },
            0.01f to createCar(),
            0.02f to createVan(),
        ))
        return carList
    }

    override fun createVehicle(): Car {
        // Every entry must be a Car or this cast throws. A car with no children is only logged,
        // then still scaled and returned.
        val car = createCarParts().pick() as Car
        if (car.getChildren().isEmpty()) {
            severe("car no children")
        }
        car.initScale()
        return car
    }

}
