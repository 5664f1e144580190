package app.moment

/**
 * What the landscapes of a moment model show for the day: the special days of the location's
 * calendar (LocationInfo.isSeasonMatch: 1 Halloween, 2 St Valentine's, 3 April fools, 4 Easter,
 * when the egg hunt runs, 5 the location's own day, when its flags wave), and how many actors
 * (cars, walkers) a street may hold at once.
 */
class LandscapeSettings(private val momentModel: MomentModel) {
    /** Placeholder data: the tree gives no other count. */
    var maxActorCount = 2

    /** Whether special day [day] is on at the model's date. */
    fun isEnabled(day: Int): Boolean = momentModel.seasonModel.isValidFor(day)

    /** Whether the model's date is any of the special days. */
    fun isSpecialDay(): Boolean = (1..5).any { isEnabled(it) }
}
