/*
 * Adds seven HouseSleeper parts, house1_mc to house7_mc; house i+1 gets residents[i]. A resident
 * takes a wake frame, a sleep frame, an optional flag that adds a garland and an optional kind,
 * where "tower" limits the light to two weekdays.
 */
package app.scene.village

import landscape2.LandscapePart

class VillageHouses : LandscapePart() {
    init {
        addHouse(0)
        addHouse(1)
        addHouse(2)
        addHouse(3)
        addHouse(4)
        addHouse(5)
        addHouse(6)
    }

    private fun addHouse(i: Int) {
        addChild2(HouseSleeper("house${i+1}_mc", residents[i]))
    }

    companion object {
        private val residents: Array<VillageResident> = arrayOf(
            VillageResident("Müller", 7f, 22f, true),
            VillageResident("Virtanen", 9f, 0f),
            VillageResident("Jones", 9f, 0f),
            VillageResident("Simths", 8f, 0.5f, true),
            VillageResident("Tower", 7f, 1.5f, false, "tower"),
            VillageResident("Ivanovs", 10f, 1.25f, true),
            VillageResident("Martin", 7.5f, 23.25f, false),
            VillageResident("Novák", 9f, 0f)
        )
    }
}
