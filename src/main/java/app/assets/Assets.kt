package app.assets

import app.time2.NameHashes

/**
 * Names of the shared symbols in the actors' sprite tree that the street vehicles fall back to:
 * the numbered drivers ("driver-01" ...) and the car shadow.
 */
object Assets {
    private const val DRIVER_COUNT = 5

    @JvmStatic
    val instance: Assets = this

    /**
     * The name of driver [index] (one-based): 5 gives "driver-05".
     */
    @JvmStatic
    fun nameFor(index: Int): String = "driver-" + NameHashes.formatIndex(index)

    @JvmStatic
    fun symbolName(index: Int): String = nameFor(index)

    fun getSymbolName(index: Int): String = nameFor(index)

    /**
     * Every driver name, in order.
     */
    @JvmStatic
    fun allNames(): Array<String> = Array(DRIVER_COUNT) { nameFor(it + 1) }

    @JvmStatic
    fun symbolNames(): Array<String> = allNames()

    @JvmStatic
    fun getSymbolNames(): Array<String> = allNames()

    /**
     * The symbol drawn under a car as its shadow.
     */
    @JvmStatic
    fun getShadowTexture(): String = "CarShadow"
}
