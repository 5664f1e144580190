/*
 * Groups the chairs at one named table so a seated man can count his companions and prompt them.
 */
package app.cafe

import app.creature.Man

class CafeTable(name: String) {
    val tableName: String = name
    val chairs: ArrayList<CafeChairLocation> = ArrayList()

    fun countOccupied(): Int {
        val chairs = this.chairs as ArrayList<CafeChairLocation?>
        val count = chairs.size
        var result = 0
        for (i in 0 until count) {
            if (chairs[i]!!.occupant != null) {
                result++
            }
        }
        return result
    }

    /**
     * Calls runOnce on each occupant except toastMan; every other chair must have an occupant, or
     * this throws.
     */
    fun releaseChairsExcept(toastMan: Man) {
        val chairs = this.chairs
        val count = chairs.size
        for (i in 0 until count) {
            val man = chairs[i].occupant
            if (man != toastMan) {
                if (man == null) throw IllegalStateException("Required value was null.")
                man.runOnce()
            }
        }
    }
}
