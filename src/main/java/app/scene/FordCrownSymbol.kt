/*
 * Defines a car that is either a plain variant with a random body color or a police variant chosen
 * by the police flag. In police mode, updateLayout adds a beacon lamp child, the logo is mirrored
 * with direction, applyColorTransform2 shows the stripe, logo and flasher and recolors the beacon,
 * and playSound picks radio or siren by variant. The police flag must be set before updateLayout
 * runs for these parts to appear.
 */
package app.scene

import app.assets.Assets
import app.layers.RandomUtils
import app.math.LampView
import app.galvira.WelriVex
import app.time2.NameHashes
import rs.lib.mp.pixi.TextureDisplayObject

class FordCrownSymbol(welriVex: WelriVex) : Car(welriVex, "FordCrownSymbol") {
    @JvmField
    var police: Boolean = false

    init {
        setHeight(194f)
        setPosition(90f, -26f)
    }

    private fun updatePoliceLogo() {
        val logo = container.getChildByName("policeLogo")
        logo.isVisible = this.police
        if (!this.police) return
        // Direction 2 keeps the logo unflipped; any other direction mirrors it with scaleX -1.
        logo.scaleX = if (direction == 2) 1f else -1f
    }

    protected override fun doRemoved() {
        // The beacon is disposed and cleared here, so later calls through the safe-call operator
        // on beaconLight do nothing.
        beaconLight?.dispose()
        beaconLight = null
        super.doRemoved()
    }

    override fun setDirection(value: Int) {
        // Returning on an unchanged direction avoids rerunning the parent's setter and the logo
        // update.
        if (direction == value) return
        super.setDirection(value)
        if (police) updatePoliceLogo()
    }

    override fun updateLayout() {
        val st = welriVex.actorsSpriteTree
        val s = landscapeVectorScale * 0.85f

        if (this.police) {
            bodyColor = 0xFFFFFF
            colorIndex2 = if (direction == 1) 0x70A6FF else 0xFF4E4A
        } else {
            bodyColor = RandomUtils.randomIntElement(policeColors)
        }

        shadowTexture = Assets.getShadowTexture()

        updatePoliceLogo()

        if (this.police) {
            val lampSprite = st.createDisplayObject("BeaconLight_Lamp") as TextureDisplayObject
            val rayBeaconSprite = st.createDisplayObject("BeaconLight_Ray") as TextureDisplayObject
            val beaconLight = LampView(lampSprite, rayBeaconSprite)
            this.beaconLight = beaconLight
            container.addChild(beaconLight)
            beaconLight.name = "beaconLight_mc"
            beaconLight.scaleX = 2f
            beaconLight.scaleY = 2f
            // With s = landscapeVectorScale * 0.85, a scale of 1 gives s = 0.85, a ray length of
            // 127.5, a speed of 17 and an offset of (-7.65, -50.15).
            beaconLight.setRayLength(150 * s)
            beaconLight.setSpeed(20 * s)
            beaconLight.x = -9 * s
            beaconLight.y = -59 * s
        }
    }

    override fun playSound() {
        if (!this.police) {
            super.playSound()
            return
        }
        if (variant == 1) {
            playSoundFile("police_radio-01")
        } else {
            playSoundFile("police_siren")
        }
    }

    override fun applyColorTransform2() {
        container.getChildByName("flasher").isVisible = this.police
        super.applyColorTransform2()

        // Beacon color depends on the direction and on night
        var color = if (this.isNight) 0xFF4E4A else 0xFDAAA8
        // Direction 1 overrides the default pair; night takes the first constant of each pair, day
        // the second.
        if (this.direction == 1) color = if (this.isNight) 0x70A6FF else 0xA8D0FD
        beaconLight?.setColorLight(color)

        val hash = NameHashes.hasher.hash("policeStripe")
        // Only direct children are searched by name hash; if no stripe or logo child exists, that
        // step is skipped.
        var o = container.children.firstOrNull { it.nameHash == hash }
        if (o != null) {
            o.isVisible = this.police
            o.colorTransform = bodyTransform
        }
        val logoHash = NameHashes.hasher.hash("policeLogo")
        o = container.children.firstOrNull { it.nameHash == logoHash }
        if (o != null) {
            o.isVisible = this.police
            o.colorTransform = bodyTransform
        }

        updateBeaconColor()
    }

    companion object {
        private val policeColors = intArrayOf(0x303030, 0x888888, 0xEEEEEE, 0x552726, 0x21324E, 0xB29987)
    }
}
