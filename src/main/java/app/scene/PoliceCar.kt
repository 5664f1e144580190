/*
 * Turns Car into a small car that can be switched into police mode. The flag is read when the car
 * comes on stage, where it fixes the colour and creates a beacon lamp. It is read again on each
 * colour pass, which shows or hides the flasher, stripe and logo. In police mode a tap plays a
 * radio or siren sound instead of the base sound. On removal the beacon is disposed so the next
 * stage add builds a fresh one, and the logo is mirrored to follow the direction.
 */
package app.scene

import app.assets.Assets
import app.layers.RandomUtils
import app.math.LampView
import app.galvira.WelriVex
import rs.lib.mp.pixi.TextureDisplayObject

class PoliceCar(welriVex: WelriVex) : Car(welriVex, "Fiat500Symbol") {
    private var policeMode = false

    init {
        setLength(130f)
        addHeadLight(63f, -25f)
    }

    private fun updateLogoVisibility() {
        val logo = container.getChildByName("policeLogo")
        logo.setVisible(policeMode)
        if (!policeMode) {
            return
        }

        // Mirrored for any direction other than 2.
        logo.setScaleX(if (direction == 2) 1f else -1f)
    }

    override fun doRemoved() {
        if (beaconLight != null) {
            if (!beaconLight!!.isDisposed()) {
                beaconLight!!.dispose()
                beaconLight = null
            }
        }
        super.doRemoved()
    }

    fun setPoliceMode(value: Boolean) {
        // Only stores the flag; it takes effect at the next stage add or colour pass.
        policeMode = value
    }

    override fun onStageAdded() {
        if (colorIndex == -1) {
            // -1 means no colour has been chosen yet, so a colour already chosen is kept across
            // stage adds.
            colorIndex = if (policeMode) 2706050 else RandomUtils.randomIntElement(LocationCategory.getColors())
        }

        symbolNames = Assets.getSymbolNames()

        updateLogoVisibility()
        val spriteTree = welriVex.actorsSpriteTree
        // The beacon is built only in police mode, with its size and offsets scaled by 0.85 of the
        // landscape vector scale.
        val vectorScale = landscapeVectorScale * 0.85f
        if (policeMode) {
            val lightLamp = spriteTree.getDisplayObject("BeaconLight_Lamp") as TextureDisplayObject
            val lightRay = spriteTree.getDisplayObject("BeaconLight_Ray") as TextureDisplayObject
            val beaconLight = LampView(lightLamp, lightRay)
            this.beaconLight = beaconLight
            container.addChild(beaconLight)
            beaconLight.setName("beaconLight_mc")
            beaconLight.setRayLength(vectorScale)
            beaconLight.setRayScale(150 * vectorScale)
            beaconLight.setSpeed((20f))
            beaconLight.setX(-5 * vectorScale)
            beaconLight.setY(-65 * vectorScale)
        }
    }

    override fun setDirection(value: Int) {
        // An unchanged direction returns early, skipping the base setter and the logo update.
        if (direction == value) {
            return
        }
        super.setDirection(value)
        if (!policeMode) {
            return
        }

        updateLogoVisibility()
    }

    override fun onTapped() {
        if (!policeMode) {
            super.onTapped()
            return
        }

        // Assigning soundName plays the sound at once through its setter.
        if (state == 1) {
            soundName = "police_radio-01"
        } else {
            soundName = "police_siren"
        }
    }

    override fun applyColorTransform2() {
        super.applyColorTransform2()

        var flasher = container.getChildByNameOrNull("flasher")
        if (flasher != null) {
            flasher.setVisible(policeMode)
            flasher.setColorTransform(bodyTransform)
        }

        var stripe = container.getChildByNameOrNull("policeStripe")
        if (stripe != null) {
            stripe.setVisible(policeMode)
            stripe.setColorTransform(bodyTransform)
        }

        var logo = container.getChildByNameOrNull("policeLogo")
        if (logo != null) {
            logo.setVisible(policeMode)
            logo.setColorTransform(bodyTransform)
        }
    }

}
