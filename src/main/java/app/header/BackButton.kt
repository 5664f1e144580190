/*
 * Back button for the header: init picks an arrow texture from the stage's texture repository by
 * platform, and a click asks the owning view's window to go back.
 */
package app.header

import app.button.RsButton
import landscape.YoStage
import device.DeviceInfo
import xd.YoGlView

class BackButton(private val view: YoGlView) : RsButton() {
    init {
        setInteractive(true)
        setMotionConsumed(true)

        val stage = YoStage.getInstance()
        val image = if (DeviceInfo.isIos()) {
            // IOS use other arrow
            stage.textureRepo.getTexture("ic_arrow_back_ios")
        } else {
            stage.textureRepo.getTexture("ic_arrow_back")
        }
        content = image
    }

    override fun onClick() {
        view.window.goBack()
    }
}
