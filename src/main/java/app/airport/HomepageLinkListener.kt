package app.airport

import app.track.TapListener
import rs.lib.mp.pixi.InputEvent
import device.DeviceInfo

/**
 * Opens the product home page when tapped.
 */
class HomepageLinkListener : TapListener.TapHandler() {
	/**
	 * Only the tap opens the page; the ref query parameter tags the visit as coming from this
	 * airport link.
	 */
	override fun onTap(e: InputEvent) {
		DeviceInfo.openUrl("http://weather-app.example?ref=airport_neon")
	}
}
