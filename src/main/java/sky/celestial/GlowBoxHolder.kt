/*
 * Creates a GlowBox for the landscape view when attached, adds it to the part's container, and
 * disposes it on detach.
 */
package sky.celestial

import landscape2.LandscapePart

class GlowBoxHolder : LandscapePart() {
    private lateinit var box: GlowBox

    /**
     * Because box is lateinit, detaching before onAttachShallow has run throws.
     */
    override fun onDetach() {
        box.dispose()
    }

    protected override fun onAttachShallow() {
        val box = GlowBox(landscapeView)
        container.addChild(box)
        this.box = box
    }
}
