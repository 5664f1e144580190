/*
 * Pairs a name and type with a DisplayData; all three must be set before they are read.
 */
package scene

class DisplayData2 {
    lateinit var name: String
    lateinit var type: String
    lateinit var displayData: DisplayData
}
