/*
 * An emergency car that builds a beacon lamp view from two actor sprite textures once it is added.
 * The beacon is disposed on removal, before the parent cleanup runs. Taps play a siren first and a
 * honk afterwards.
 */
package app.scene

import app.math.LampView
import app.galvira.WelriVex
import rs.lib.mp.pixi.TextureDisplayObject

class AmbulanceSymbol(welriVex: WelriVex) : Car(welriVex, "AmbulanceSymbol") {

  init {
    setCarWidth(162f)
    setLightOffset(67.5f, -27f)
    setEmergency(true)
  }

  override fun doAdded() {
    super.doAdded()
    val spriteTree = this.myWelriVex.actorsSpriteTree
    // With landscapeVectorScale 2 this is 1.7, giving a ray length of 255 and an offset of 25.5,
    // -146.2.
    val glory = this.landscapeVectorScale * 0.85f
    val lamp = spriteTree.getDisplayObject("BeaconLight_Lamp") as TextureDisplayObject
    val ray = spriteTree.getDisplayObject("BeaconLight_Ray") as TextureDisplayObject
    val view = LampView(lamp, ray)
    beaconLight = view
    container.addChild(view)
    view.setName("beaconLight_mc")
    view.setScaleX(2.0f)
    view.setScaleY(2.0f)
    view.setRayScale(glory)
    view.setRayLength(150 * glory)
    view.setSpeed(20f)
    view.setX(15 * glory)
    view.setY(-86 * glory)
    view.setColorLight(0x70A6FF)
    updateBeaconVisibility()
  }

  override fun doRemoved() {
    // The local copy allows the smart cast, and the field is cleared only when the beacon was not
    // already disposed.
    val beaconLight = beaconLight
    if (beaconLight != null && !beaconLight.isDisposed) {
      beaconLight.dispose()
      this.beaconLight = null
    }
    super.doRemoved()
  }

  override fun onTapped() {
    if (getTapCount() == 1) {
      playSound("ambulance_siren")
    } else {
      playSound("ambulance_honk")
    }
  }
}
