/*
 * Places the first child plane box at 80% of the layout's height, also 80% tall.
 */
package planes

import landscape.sky.Sky
import landscape.sky.SkyPart

class PlaneBoxLayout(sky: Sky) : SkyPart(sky) {

    override fun onValidate() {
        val box = getChildAt(0) as PlaneBox
        val width = width
        val height = 0.80f * height
        box.setBounds(0f, height, width, height)
    }
}
