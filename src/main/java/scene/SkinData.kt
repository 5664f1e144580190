/*
 * A named list of DisplayData2 items; addItem throws RuntimeException for null or for an item
 * already in the list.
 */
package scene

class SkinData {
    lateinit var name: String
    val items = ArrayList<DisplayData2>()

    fun addItem(item: DisplayData2?) {
        if (item == null) {
            throw RuntimeException("ArgumentError")
        }
        if (items.indexOf(item) != -1) {
            throw RuntimeException("ArgumentError")
        }
        items.add(item)
    }

    fun clearItems() {
        items.clear()
    }
}
