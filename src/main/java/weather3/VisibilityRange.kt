/*
 * Keeps a visibility both as a text value and as typed fields: "unlimited", or a distance whose
 * text is the number itself. The unlimited and distance setters keep the two in step and set
 * status, where null means usable and "notProvided" means no reading. readFrom parses the text
 * back into them.
 */
package weather3

import ek.TextValue
import kotlinx.serialization.json.JsonObject

open class VisibilityRange : TextValue() {

    var unlimited = false
        set(unlimited) {

            if (field == unlimited) {
                return
            }

            field = unlimited

            // Turning unlimited off leaves value and distance untouched and only clears status.
            if (unlimited) {
                value = "unlimited"
                distance = Float.NaN
            }

            status = null
        }


    var distance: Float = Float.NaN
        set(distance) {
            // On a statically typed Float, NaN never equals NaN, so assigning NaN always reaches
            // the status update below.
            if (field == distance) return

            field = distance

            // Setting a real distance turns off unlimited and puts the distance in the text value; NaN leaves it as it is.
            if (!distance.isNaN()) {
                // Skips text that already parses to the same number, so "5000" is not replaced
                // with "5000.0".
                if (value?.toFloatOrNull() != distance) {
                    value = distance.toString()
                }
                unlimited = false
            }


            status =
                if (distance.isNaN() && !unlimited) "notProvided" else null
        }


    public override fun reset() {
        super.reset()

        unlimited = false
        distance = Float.NaN
    }


    val effectiveDistance: Float
        // Replaces 'unlimited' with 50000
        get() = if (unlimited) 50000f else distance


    override fun isProvided(): Boolean {
        return this.status != "notProvided"
    }


    public override fun readFrom(json: JsonObject?) {
        super.readFrom(json)

        distance = Float.NaN
        unlimited = false

        if (value == null) {
            status = "notProvided"
        } else if ("unlimited" == value) {
            unlimited = true
        } else {
            // Parsed text keeps its original form, because the distance setter finds it already
            // matching. Text that fails to parse leaves status "notProvided".
            try {
                distance = value!!.toFloat()
            } catch (e: NumberFormatException) {
                status = "notProvided"
            }

            if (distance.isNaN()) {
                status = "notProvided"
            }
        }
    }


    fun copyFrom(visibility: VisibilityRange) {
        super.copyFrom(visibility)

        unlimited = visibility.unlimited
        distance = visibility.distance
    }

}
