package app.vehicles

import app.creature.Man
import app.layers.RandomUtils
import app.scene.Layers
import app.galvira.WelriVex
import car.StreetCar
import graphics.math.Vec2
import rs.lib.mp.pixi.InputEvent
abstract class VehicleSymbolBase(welriVex: WelriVex, symbolName: String) : StreetCar(welriVex, symbolName, 0.35f) {
    private  var tapCount = 0
    private var driverFigure: Man? = null
    protected lateinit var driverSitPoint: Vec2
    private var passengerFigure: Man? = null
    protected lateinit var passengerSitPoint: Vec2

    /** The speed the vehicle accelerates towards; NaN keeps its speed as it is. */
    var speed = Float.NaN

    /** Picks the ride's cruising speed within the vehicle's speed range (sizeRange). */
    fun randomize() {
        speed = RandomUtils.randomFloatInRange(sizeRange)
    }

    /** Puts the vehicle on a random lane: at the lane's start edge when [fromEdge], else anywhere along it. */
    fun prepare(fromEdge: Boolean) {
        randomiseLocation(fromEdge)
    }

    override fun initScale() {
        super.initScale()
        if (colorIndex == -1) colorIndex = RandomUtils.randomIntElement(Layers.colorIndices)
    }

    override fun doDispose() {
        // Figures may already have been disposed when they were replaced or when they left on
        // their own, so that is checked first.
        this.driverFigure?.let { if (!it.isDisposed) it.dispose() }
        this.passengerFigure?.let { if (!it.isDisposed) it.dispose() }
        super.doDispose()
    }

    override fun doTap(e: InputEvent) {
        super.doTap(e)
        // Each tap cycles the speed: half, half, four times the base speed
        var s = this.vx
        if (tapCount%3 == 0) s /= 2
        if (tapCount%3 == 1) s /= 2
        if (tapCount%3 == 2) s *= 4
        this.speed = s
        tapCount++
    }


    fun seatDriver(man: Man) {
        // Re-seating the same figure returns early. Without that, the figure now seated would be
        // disposed and then added again.
        if (this.driverFigure === man) return
        // Any figure already in this seat is disposed before it is replaced, so only one figure
        // sits here at a time.
        this.driverFigure?.let { if (!it.isDisposed) it.dispose() }
        this.driverFigure = man
        man.worldX = driverSitPoint.values[0]
        man.worldY = driverSitPoint.values[1]
        addChild(man)
    }

    fun seatPassenger(man: Man) {
        if (this.passengerFigure === man) return
        this.passengerFigure?.let { if (!it.isDisposed) it.dispose() }
        this.passengerFigure = man
        man.worldX = passengerSitPoint.values[0]
        man.worldY = passengerSitPoint.values[1]
        addChild(man)
    }

    override fun tick(timeMs: Long) {
        super.tick(timeMs)
        // Only state 0 moves under this class's own acceleration. Other states are left to the
        // base tick.
        if (state == 0) {
            accelerateTowards(timeMs.toFloat(), speed, stepSize)
            move(timeMs.toFloat())
        }
    }
}
