/*
 * A bus car with fixed width, speed, acceleration, light offsets and a fallback symbol from
 * Assets. Unless low detail is set, it hides the second variants of its body and cabin parts when
 * staged. Taps play applause first and an ouch afterwards.
 */
package app.scene

import app.galvira.WelriVex
import app.assets.Assets
import rs.lib.mp.pixi.DisplayObjectContainer

class BusSymbol(welriVex: WelriVex) : Car(welriVex, "BusSymbol") {
  private var lowDetail = false

  init {
    setCarWidth(380f)
    setSpeed(23.2f)
    setAcceleration(0.1f, 0.1f)

    setLightOffset(189f, -32f)
    setTailLightOffset(35f, 25f)
    fallbackSymbolNames = arrayOf(Assets.instance.getSymbolName(4))
  }

  /**
   * Takes effect only if set before onStageAdded, which reads it once.
   */
  fun setLowDetail(value: Boolean) {
    lowDetail = value
  }

  override fun onStageAdded() {
    if (lowDetail) return
    // Both casts throw if the body or cabin child is not a DisplayObjectContainer.
    val cv1 = container.getChildByName("body") as DisplayObjectContainer
    cv1.getChildByName("body2").isVisible = false
    cv1.getChildByName("backOverlay2").isVisible = false
    cv1.getChildByName("roof2").isVisible = false

    val cv2 = container.getChildByName("cabin") as DisplayObjectContainer
    cv2.getChildByName("cabin2").isVisible = false
  }

  override fun onTapped() {
    if (getTapCount() == 1) {
      playSoundWithVolume("bus_applause", 1f)
    } else {
      playSoundWithVolume("bus_ouch", 1f)
    }
  }
}
