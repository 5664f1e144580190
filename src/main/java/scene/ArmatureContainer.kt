/*
 * Holds a named, scaled armature: ArmatureData layers in insertion order and DisplayData keyed by
 * name. addLayer throws RuntimeException on null or on a layer already present, while
 * addDisplayData replaces any entry with the same name. clear disposes every layer before emptying
 * both collections. findLayer returns the first layer whose name equals the argument, or null.
 */
package scene

class ArmatureContainer {
    var name: String? = null
    var scale: Float = 1f
    var version: String? = null

    private val layers = ArrayList<ArmatureData>()
    private val displayDataByName = HashMap<String, DisplayData>()

    private fun clearDisplayData() {
        displayDataByName.clear()
    }

    fun addLayer(layer: ArmatureData?) {
        if (layer == null) {
            throw RuntimeException("ArgumentError")
        }
        if (layers.indexOf(layer) >= 0) {
            throw RuntimeException("ArgumentError")
        }
        layers.add(layer)
    }

    fun addDisplayData(displayData: DisplayData) {
        this.displayDataByName.put(displayData.name, displayData)
    }

    fun clear() {
        for (layer in layers) {
            layer.dispose()
        }
        layers.clear()
        clearDisplayData()
    }

    fun findLayer(name: String?): ArmatureData? {
        for (layer in layers) {
            if (layer.name == name) {
               return layer
            }
        }
        return null
    }
}
