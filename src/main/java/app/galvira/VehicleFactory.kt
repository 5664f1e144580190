package app.galvira

import random.RandomSource
import app.scene.AmbulanceSymbol
import app.scene.Car
import app.scene.RoverSymbol

abstract class VehicleFactory(protected val welriVex: WelriVex) {
	abstract fun createVehicle(): Car

	fun createCar(): AmbulanceSymbol {
		val car = AmbulanceSymbol(welriVex)
		// The speed range is fixed to a narrow band so every vehicle built here drives alike.
		car.sizeRange.set(0.15f, 0.2f)
		car.setBeaconVisible(true)
		return car
	}

	protected fun createVan(): Car {
		val car = RoverSymbol(welriVex)
		if (RandomSource.Default.nextDouble() < 0.2) {
			car.sizeRange.set(0.3f, 0.3f)
		}
		return car
	}

	protected fun canSpawnVehicle(): Boolean {
		val state = welriVex.getContext().getWeather()
		// No vehicles below a feels-like value of 20 or while precipitation is active.
		if (state.feelsLike.value < 20.0f) {
			return false
		}
		return !state.sky.precipitation.isPrecipitating()
	}

	companion object {
		/** The factory's usual mix of vehicles (createVehicle). */
		const val DEFAULT_KIND = 0
	}
}
