/*
 * Keeps the list of action ids offered in the current season. initialize caches the season id,
 * subscribes to context changes and builds the list from the info manifest, dropping some ids
 * whose linked script conditions exclude that season. After a full update or day change that
 * brings a different season id, the list is rebuilt in place and stateSignal is emitted so
 * listeners re-read it. initialize must run before any change arrives because currentSeasonId is
 * lateinit, and dispose removes the subscription.
 */
package app.village

import app.moment.SeasonModel
import rs.core.event.DeltaEvent
import rs.core.event.Event
import landscape4.UpdateDelta
class SeasonActions(private val landscape: WinterLandscape) {
    /**
     * Assigned in initialize before anything reads it; an earlier read throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currentSeasonId: String
    /**
     * One list instance for this object's whole life, cleared and refilled on each rebuild, so
     * anyone holding it sees the new contents.
     */
    val actionIds = mutableListOf<String>()
    val seasonModel: SeasonModel
        get() = landscape.context.season
    /**
     * Returns early unless the delta is a full update or a day change, and rebuilds only when
     * the season id actually differs from the cached one.
     */
    private fun onContextChange(e: Event) {
        // An event that is not a DeltaEvent, or a delta that is not an UpdateDelta, fails the cast
        // with ClassCastException.
        with(e as DeltaEvent) {
            with(delta as UpdateDelta) {
                if (!allChanged && !dayChanged) {
                    return
                }
            }
            val seasonId = seasonModel.seasonId
            if (this@SeasonActions.currentSeasonId != seasonId) {
                this@SeasonActions.currentSeasonId = seasonId
                updateActionIds()
            }
        }
    }

    private fun updateActionIds() {
        actionIds.clear()
        // Actions tied to a grandpa script are offered only when that script may run in the current season
        for (id in checkNotNull(landscape.requireInfo().manifest.actions).ids) {
            when (id) {
                "swim", "duck" ->
                    if (isActionAvailable("grandpa_swimming")) {
                        actionIds.add(id)
                    }

                "sleigh" ->
                    if (isActionAvailable("grandpa_pig_sledding")) {
                        actionIds.add(id)
                    }

                "ski" ->
                    if (isActionAvailable("grandpa_ski")) {
                        actionIds.add(id)
                    }

                "spade" ->
                    if (isActionAvailable("grandpa_digging")) {
                        actionIds.add(id)
                    }

                "tamburin" ->
                    if (isActionAvailable("grandpa_shaman")) {
                        actionIds.add(id)
                    }

                "artist" ->
                    if (isActionAvailable("grandpa_artist")) {
                        actionIds.add(id)
                    }

                "scythe" ->
                    if (isActionAvailable("grandpa_mow")) {
                        actionIds.add(id)
                    }

                "mushroom" ->
                    if (isActionAvailable("grandpa_mushrooms")) {
                        actionIds.add(id)
                    }

                "snowman" ->
                    if (isActionAvailable("grandpa_snowman")) {
                        actionIds.add(id)
                    }

                "skating" ->
                    if (isActionAvailable("grandpa_ice_skating")) {
                        actionIds.add(id)
                    }

                "sunbathe" ->
                    if (isActionAvailable("grandpa_sunbathe")) {
                        actionIds.add(id)
                    }

                else -> actionIds.add(id)
            }
        }
        // Emitted only after the list is complete and with no payload, so listeners read actionIds
        // themselves.
        landscape.stateSignal.emit(null)
    }

    private fun isActionAvailable(id: String): Boolean {
        // An id absent from the condition's seasons hides its action; for example, if the
        // condition stored under grandpa_ski lacks the current season, ski is left out. A catalog
        // entry of another type fails the cast.
        val scriptCondition = ActivityCatalog.catalog.getValue(id) as YoScriptCondition
        return scriptCondition.seasons.contains(currentSeasonId)
    }

    fun dispose() {
        landscape.context.onChange.unlisten(::onContextChange)
    }

    fun initialize() {
        // Seeding the cache before listening makes the first change compare against the real
        // season, and updateActionIds needs it to be set.
        currentSeasonId = seasonModel.seasonId
        landscape.context.onChange.listen(::onContextChange)
        updateActionIds()
    }
}
