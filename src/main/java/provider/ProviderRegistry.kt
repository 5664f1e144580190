/*
 * Registers a landscape builder for each package identifier on a context's builder registry, and
 * sets the factory used for landscapes given by URL. Each builder lambda calls a private factory
 * that returns a new instance, so no landscape is built until the registry runs the lambda.
 * registerPackageProviders must run on a context before that context can resolve these
 * identifiers. The object keeps no state of its own.
 */
package provider

import app.village.WinterLandscape
import app.fenneren.FenneRen
import app.landscape2.MainLandscape
import app.ocean.OceanLandscape
import landscape2.Landscape
import landscape4.LandscapeContext
import app.sky.landscape.SkyLandscape
import app.scenery2.WelriVexScene
import airport.AirportLandscape
import app.pelvalix.PelvaLixScene
import app.weather.scene.ValleyLandscape
import app.trains.StationLandscape
import app.city.AmericanaLandscape
import app.seaside.SeasideLandscape

object ProviderRegistry {
	/**
	 * Returns the object itself, so Java callers get a static getter for the singleton.
	 */
	@JvmStatic
	val instance: ProviderRegistry
		get() = this

	/**
	 * Registers eleven package builders on the context's builder registry, then installs the URL
	 * landscape factory.
	 */
	fun registerPackageProviders(context: LandscapeContext) {
		val r = context.builderRegistry
		// Packages
		r.registerBuilder("com.yowindow.village") { createVillageProvider() }
		r.registerBuilder("com.yowindow.village2") { createVillage2Provider() }
		r.registerBuilder("com.yowindow.sky") { createSkyProvider() }
		r.registerBuilder("com.yowindow.town") { createTownProvider() }
		r.registerBuilder("com.yowindow.seaside") { createSeasideProvider() }
		r.registerBuilder("com.yowindow.airport") { createAirportProvider() }
		r.registerBuilder("com.yowindow.oriental") { createOrientalProvider() }
		r.registerBuilder("com.yowindow.valley") { createValleyProvider() }
		r.registerBuilder("com.yowindow.americana") { createAmericanaProvider() }
		r.registerBuilder("com.yowindow.station") { createStationProvider() }
		r.registerBuilder("com.yowindow.ocean") { createOceanProvider() }
		// Landscapes
		context.setUrlLandscapeFactory { url -> createUrlSource(url) }
	}

	/**
	 * Package keys and class names do not match one to one, e.g. "village" maps to MainLandscape
	 * and "village2" to WinterLandscape, so check this table when adding a package.
	 */
	private fun createVillageProvider(): Landscape {
		return MainLandscape()
	}

	private fun createVillage2Provider(): Landscape {
		return WinterLandscape()
	}

	private fun createOceanProvider(): Landscape {
		return OceanLandscape()
	}

	/**
	 * The URL string from the context goes straight to the FenneRen constructor.
	 */
	private fun createUrlSource(url: String): FenneRen {
		return FenneRen(url)
	}

	private fun createSkyProvider(): Landscape {
		return SkyLandscape()
	}

	private fun createTownProvider(): Landscape {
		return WelriVexScene()
	}

	private fun createSeasideProvider(): Landscape {
		return SeasideLandscape()
	}

	private fun createAirportProvider(): Landscape {
		return AirportLandscape()
	}

	private fun createOrientalProvider(): Landscape {
		return PelvaLixScene()
	}

	private fun createValleyProvider(): Landscape {
		return ValleyLandscape()
	}

	private fun createAmericanaProvider(): Landscape {
		return AmericanaLandscape()
	}

	private fun createStationProvider(): Landscape {
		return StationLandscape()
	}
}
