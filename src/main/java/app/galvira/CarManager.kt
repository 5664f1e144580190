package app.galvira

import interpolation.DataPoint
import interpolation.IntInterpolator
import landscape4.UpdateDelta
import random.RandomSource
import app.scene.Car
import app.scene.PoliceCar
import app.scene.CarWaitBehavior
import app.scene.RoadSegment
import car.ActorStateEvent
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener

class CarManager(private val welriVex: WelriVex) {

	lateinit var factory: VehicleFactory
	private val cars = ArrayList<Car>()
	private val scheduler = ThrottledUpdater(welriVex.context.renderer.timeline)

	private val spawnListener = ObjectEventListener<Any?> {
		spawnNextCar(true)
		updateScheduler()
	}

	private val carStateListener = ObjectEventListener<Any?> { event ->
		val state = (event as ActorStateEvent).state
		// State 2 of a street car spawns a replacement entering from the edge.
		if (state == 2) {
			spawnCarOnStreet(true)
		}
	}

	private val contextListener = ObjectEventListener<Any?> { event ->
		val d = (event as DeltaEvent).delta as UpdateDelta
		if (d.momentDelta?.momentChanged == true) {
			updateScheduler()
		}
	}

	init {
		scheduler.changed.add(spawnListener)
	}

	private fun createVehicle(): Car {
		return factory.createVehicle()
	}

	private fun getTargetCount(): Int {
		if (!WelriVex.carsEnabled) {
			return 0
		}
		val hour = welriVex.getContext().clock.getHourOfDay()
		// Target car count by hour, e.g. 2 from 7:00, 4 at 9:00, peaking at 5 at 19:00.
		return hourlyCounts.valueAt(hour) as Int
	}

	private fun updateSchedulerCount() {
		scheduler.setCurrentCount(cars.size)
	}

	private fun spawnMissingCars() {
		// Only fills the street when no spawn is already pending, so scheduled cars are not
		// doubled.
		if (scheduler.scheduledTime != -1L) {
			return
		}
		// Zero or negative when enough cars exist, and then no car is created.
		val count = getTargetCount() - cars.size
		val cars = ArrayList<Car>()
		for (index in 0 until count) {
			val car = createVehicle()
			// All cars are placed before any starts, so none begins moving among unplaced ones.
			car.randomiseLocation(false)
			cars.add(car)
		}
		val size = cars.size
		for (index in 0 until size) {
			cars[index].start()
		}
		val landscape = welriVex.getContext()
		// The extra street car appears only when flag 4 is set and the landscape is active.
		// Flag 4 read as special day 4 (the Easter days of LocationInfo.isSeasonMatch), as the ghosts
		// read day 1: the context's info holds no flags. The car's model is read as the plain Fiat 500.
		if (landscape.specialDays().isValidFor(4) && landscape.landscape.isActive) {
			spawnCarOnStreet(false)
		}
	}

	private fun updateScheduler() {
		if (!WelriVex.carsEnabled) {
			return
		}
		val targetCount = getTargetCount()
		scheduler.setBaseDelay(15000f)
		scheduler.setTargetCount(targetCount)
		scheduler.refresh()
	}

	private fun spawnCarOnStreet(fromEdge: Boolean) {
		val carSpawn = PoliceCar(welriVex)
		carSpawn.setup()
		var lane = carSpawn.getDefaultLane()
		val random = RandomSource.Default
		if (random.nextDouble() < 0.25) {
			// A quarter of the time the car uses the first car street, choosing either lane when
			// it has two.
			val streetIndex = welriVex.carStreetIndices[0]
			val item = welriVex.streets[streetIndex]
			val road = item as RoadSegment
			val laneIndex = if (road.lanes.size == 2 && !(random.nextDouble() < 0.5)) 1 else 0
			lane = road.lanes[laneIndex]
		}
		carSpawn.placeInLane(fromEdge, lane)
		carSpawn.onStateChange.add(carStateListener)
		carSpawn.runScript(CarWaitBehavior(carSpawn))
	}

	fun addCar(car: Car) {
		cars.add(car)
		updateSchedulerCount()
	}

	fun removeCar(car: Car) {
		val index = cars.indexOf(car)
		// Removing a car not in the list gives index -1 and removeAt throws.
		cars.removeAt(index)
		updateSchedulerCount()
	}

	fun stop() {
		welriVex.context.changeEvents.remove(contextListener)
		scheduler.changed.remove(spawnListener)
		scheduler.cancel()
	}

	fun spawnNextCar(fromEdge: Boolean) {
		placeCar(fromEdge, createVehicle())
	}

	fun placeCar(fromEdge: Boolean, car: Car) {
		car.randomiseLocation(fromEdge)
		car.runScript(CarWaitBehavior(car))
	}

	fun start() {
		// Fills to the current target first, then lets the scheduler keep the count up over time.
		spawnMissingCars()
		updateScheduler()
		welriVex.context.changeEvents.add(contextListener)
	}

	companion object {
		private val hourlyCounts = IntInterpolator(
			arrayOf(
				DataPoint(0f, 1),
				DataPoint(7f, 2),
				DataPoint(9f, 4),
				DataPoint(11f, 3),
				DataPoint(19f, 5),
				DataPoint(21f, 4),
				DataPoint(22f, 3),
				DataPoint(23f, 2)
			)
		)
	}
}

/** The lane a street car takes unless told otherwise: a random lane of a random car street. */
private fun car.StreetCar.getDefaultLane(): StreetPlacement = pickRandomRoute()

/** Puts the car in [lane]: at the edge it enters from when [fromEdge], else anywhere along it. */
private fun car.StreetCar.placeInLane(fromEdge: Boolean, lane: StreetPlacement) = randomiseLocation(fromEdge, lane)

/** The car's state changes (0 driving, 1 stopped, 2 gone off the street). */
private val car.WheelActor.onStateChange: rs.core.event.FunctionSignal
	get() = stateEvents
