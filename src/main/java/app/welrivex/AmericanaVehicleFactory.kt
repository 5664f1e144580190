package app.welrivex

import app.assets.Assets
import app.layers.RandomUtils
import app.layers.WeightedPicker
import app.scene.BusSymbol
import app.scene.Car
import app.scene.LorrySymbol
import app.welrivex.MotorbikeSymbol as Motorbike
import app.welrivex.MorrisMajorSymbol
import app.scene.MorrisMinorSymbol
import app.scene.MustangSymbol
import app.scene.PobedaSymbol
import app.scene.PoliceCar
import app.scene.SchoolBusSymbol
import app.scene.TaxiSymbol
import app.scene.WvBugSymbol
import app.galvira.WelriVex
import app.galvira.VehicleFactory
import app.util.DelayRange
import kotlin.random.Random

class AmericanaVehicleFactory(welriVex: WelriVex) : VehicleFactory(welriVex) {
    private fun createLayers(): WeightedPicker {
        val defaultFactor = 0.2f
        val pobeda = PobedaSymbol(welriVex)

        val mustang = MustangSymbol(welriVex)
        mustang.bodyType = RandomUtils.randomIntElement(intArrayOf(1, 0))

        mustang.sizeRange[0.1f] = 0.3f

        val motorbike = Motorbike(welriVex)
        val morrisMinorPlain = MorrisMinorSymbol(welriVex)

        val morrisMinor = MorrisMinorSymbol(welriVex)
        morrisMinor.state2 = 2

        val taxi = TaxiSymbol(welriVex)
        taxi.onDuty = false

        val wvBug = WvBugSymbol(welriVex)
        val policeCar = PoliceCar(welriVex)

        val taxiOnDuty = TaxiSymbol(welriVex)
        taxiOnDuty.onDuty = true

        val lorry = LorrySymbol(welriVex)
        lorry.typeWeights[LorrySymbol.hotDogKey] = 0.6f

        val bus = BusSymbol(welriVex)

        val morrisMajorSymbol = MorrisMajorSymbol(welriVex)
        // About half the time the Morris Major is enabled; its 0.01 weight in the picker applies
        // either way.
        val r = Random.nextDouble()
        if (r < 0.5) {
            morrisMajorSymbol.enabled = true
        }

        val schoolBus = SchoolBusSymbol(welriVex)

        val harley = Motorbike(welriVex)
        harley.isHarley = true
        harley.setHeavy(true)
        harley.sizeRange()[0.15f] = 0.2f

        val car = createCar()
        val van = createVan()

        // Weights are relative; they add up to 1.64, so e.g. the police car's 0.05 is about a 3%
        // chance.
        return WeightedPicker(*arrayOf(
            defaultFactor to pobeda,
            defaultFactor to mustang,
            0.1f to motorbike,
            0.1f to morrisMinorPlain,
            0.1f to morrisMinor,
            0.1f to taxi,
            0.05f to wvBug,
            0.05f to policeCar,
            defaultFactor to taxiOnDuty,
            0.05f to lorry,
            0.05f to bus,
            0.01f to morrisMajorSymbol,
            0.1f to schoolBus,
            0.03f to harley,
            0.01f to car,
            0.1f to van
        ))
    }

    private fun createScene(): Car {
        // This Morris Minor is built and set up but never returned; the picked vehicle always
        // comes from the weighted list below.
        if (canSpawnVehicle() && Random.nextDouble() < 0.1) {
            val morrisMinorSymbol = MorrisMinorSymbol(welriVex)
            morrisMinorSymbol.state2 = 1
        }

        val layers = createLayers()
        // Every entry in the list must be a Car, or this cast throws.
        return layers.pick() as Car
    }

    override fun createVehicle(): Car {
        val result = createScene()
        // Scale is set up after picking, so the size ranges set above apply to it.
        result.initScale()
        return result
    }
}

/**
 * A motorbike in the car lanes: a light bike with a street rider, or with [isHarley] a Harley
 * with one of the Harley riders. A heavy bike gathers speed at half the usual step; a [flipped]
 * bike is drawn mirrored. Its length, wheel size and light offsets follow HarleySymbol; they have
 * no source of their own (plain data).
 *
 * It stands here, in a file of the same scenes, because Car is not in the build yet; `Motorbike`
 * (app.scene) and `scene.MotorbikeSymbol` are the same vehicle.
 */
class MotorbikeSymbol(welriVex: WelriVex) : Car(welriVex, "MotorbikeSymbol") {
    var isHarley = false
        set(value) {
            field = value
            fallbackSymbolNames = if (value) HARLEY_RIDERS else Assets.allNames()
        }

    var flipped = false
        set(value) {
            if (field == value) return
            field = value
            content.scaleX = -content.scaleX
        }

    private var heavy = false

    init {
        setLength(204f)
        setSize(11.75f)
        setOffset(48f, -83f)
        fallbackSymbolNames = Assets.allNames()
    }

    fun setHeavy(value: Boolean) {
        if (heavy == value) return
        heavy = value
        stepSize = if (value) stepSize / 2 else stepSize * 2
    }

    /** The range the bike's size multiplier is picked from, as set with `sizeRange()[min] = max`. */
    fun sizeRange(): DelayRange = sizeRange

    companion object {
        private val HARLEY_RIDERS = arrayOf("harley-01", "harley-02", "harley-03", "harley-04")
    }
}

/**
 * The Morris Major: a Morris Minor's larger sister. It starts deaf to taps; [enabled] lets it
 * answer them like the other cars. Its length and light offset follow MorrisMinorSymbol; they have
 * no source of their own (plain data).
 *
 * It stands here, beside its only caller, because Car is not in the build yet.
 */
class MorrisMajorSymbol(welriVex: WelriVex) : Car(welriVex, "MorrisMajorSymbol") {
    @set:JvmName("setMorrisEnabled") var enabled: Boolean
        get() = isEnabled()
        set(value) = setEnabled(value)

    init {
        setLength(170f)
        setOffset(71.0f, -29.0f)
        fallbackSymbolNames = Assets.allNames()
        setEnabled(false)
    }
}
