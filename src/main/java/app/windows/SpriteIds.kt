package app.windows

import kotlin.random.Random

/**
 * Window light colours (rgb) handed to WindowSheet.addWindow. nextId walks the palette in order,
 * so buildings laid out the same way light up the same way; the random ones draw from the warm
 * primary pool, the cooler secondary pool, or both.
 */
object SpriteIds {
    private val primary = intArrayOf(0xFFE4A8, 0xFFD88A, 0xFFCB6E, 0xFFF0C8)
    private val secondary = intArrayOf(0xE6EEFF, 0xCFE0FF, 0xF4F4EC)
    private val all = primary + secondary
    private var index = 0

    fun nextId(): Int {
        val id = all[index]
        index = (index + 1) % all.size
        return id
    }

    fun next(): Int = nextId()

    fun randomId(): Int = all[Random.nextInt(all.size)]

    fun randomPrimaryId(): Int = primary[Random.nextInt(primary.size)]

    fun randomSecondaryId(): Int = secondary[Random.nextInt(secondary.size)]
}
