/*
 * Aggregates one sky state: description, primary and secondary cloud text, precipitation, mist,
 * thunderstorm and a light scale. These are read, written, copied and reset as a unit. readFrom
 * rejects a clouds value of "2" and forces clouds to "overcast" whenever a thunderstorm is
 * present. cloudCover blends the primary and secondary cloud states using the fraction from
 * setCloudFraction. Visibility reads these fields to estimate a distance.
 */
package weather3

import ek.TextValue
import ek.ValueSeries
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json.JsonUtils
import app.time2.NameHashes
class Sky : ValueSeries() {

    var description: Description = Description()

    var clouds: TextValue = TextValue()

    var precipitation: Precipitation = Precipitation()

    var scale = 1f

    // Fog or mist
    var mist: Mist = Mist()

    var thunderstorm: Thunderstorm = Thunderstorm()

    // Not serialized, set through setCloudFraction.
    private var cloudFraction = 0.0f

    var secondaryClouds: TextValue = TextValue()

    /** Highest light level the weather lets through (1: no limit): the weather's [scale]. */
    var maxLight: Float
        get() = scale
        set(value) {
            scale = value
        }


    /**
     * Only "overcast" counts as cover, so any other pair gives 0. With fraction 0 only the primary
     * state matters. Otherwise the result moves from clouds toward secondaryClouds: fraction 0.25
     * with only clouds overcast gives 0.75, and with only secondaryClouds overcast gives 0.25.
     */
    val cloudCover: Float

        get() {

            val prevClouds = clouds.value
            val nextClouds = secondaryClouds.value

            val prevOvercast: Boolean = "overcast" == (prevClouds)
            val nextOvercast: Boolean = "overcast" == (nextClouds)

            if (cloudFraction == 0.0f) return if (prevOvercast) 1.0f else 0.0f

            // Compute cloud cover, only when one of sky states is overcast
            return if (!prevOvercast && !nextOvercast) {
                0.0f
            } else if (prevOvercast && nextOvercast) 1.0f
            else if (nextOvercast) cloudFraction else 1 - cloudFraction
        }


    /**
     * cloudFraction survives reset and copyFrom; only setCloudFraction changes it.
     */
    override fun reset() {
        super.reset()

        description.reset()
        clouds.reset()
        secondaryClouds.reset()
        precipitation.reset()
        scale = 1f
        mist.reset()
        thunderstorm.reset()
    }

    /**
     * secondaryClouds and scale are not written. mist is written only when it has a type, and
     * thunderstorm only when it is provided and present, so readFrom receives null objects for
     * them otherwise.
     */
    public override fun writeTo(map: MutableMap<String, JsonElement>) {
        super.writeTo(map)

        JsonUtils.putObject(map, "description", description.toJson())
        JsonUtils.putObject(map, "clouds", clouds.toJson())
        JsonUtils.putObject(map, "precipitation", precipitation.toJson())

        if (mist.isProvided() && mist.type != null)
            JsonUtils.putObject(map, "mist", mist.toJson())

        if (thunderstorm.isProvided() && thunderstorm.isHave()) {
            JsonUtils.putObject(map, "thunderstorm", thunderstorm.toJson())
        }
    }

    public override fun readFrom(json: JsonObject?) {
        super.readFrom(json)

        description.readFrom(JsonUtils.getObject(json, "description"))

        clouds.readFrom(JsonUtils.getObject(json, "clouds"))

        // Throwing here aborts the read after description and clouds have already been replaced.
        if ("2" == clouds.value) {
            throw RuntimeException("unexpected clouds value, value=" + clouds.value)
        }

        precipitation.readFrom(JsonUtils.getObject(json, "precipitation"))

        mist.readFrom(JsonUtils.getObject(json, "mist"))

        thunderstorm.readFrom(JsonUtils.getObject(json, "thunderstorm"))

        // A thunderstorm always means overcast clouds
        if (thunderstorm.isHave()) {
            clouds.value = "overcast"
        }
    }

    val isOvercast: Boolean
        get() = "overcast" == clouds.value


    /**
     * The base series fields are not copied. Status is only cleared, which marks the copy as
     * usable.
     */
    fun copyFrom(p: Sky) {

        this.status = null
        description.copyFrom(p.description)

        clouds.copyFrom(p.clouds)
        secondaryClouds.copyFrom(p.secondaryClouds)
        precipitation.copyFrom(p.precipitation)
        this.scale = p.scale
        mist.copyFrom(p.mist)
        thunderstorm.copyFrom(p.thunderstorm)
    }

    fun setCloudFraction(fraction: Float) {
        this.cloudFraction = fraction
    }


    override fun toString(): String {
        val builder = StringBuilder()
        if (description.isProvided()) {
            builder.append("description  ").append(description).append("\n")
        }

        if (clouds.isProvided()) {
            builder.append("clouds  ").append(clouds).append("\n")
        }

        if (precipitation.isProvided()) {
            builder.append("precipitation \n")
                .append(NameHashes.indent(precipitation.toString()))
                .append("\n")
        }

        if (mist.isProvided()) {
            builder.append("mist  ").append(mist.toString()).append("\n")
        }

        if (thunderstorm.isProvided()) {
            builder.append("thunderstorm  ").append(thunderstorm.toString()).append("\n")
        }

        return builder.toString()
    }


}
