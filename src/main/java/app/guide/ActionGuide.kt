/*
 * Base for guides built on a PromoBase panel taken from the window's native UI: its cancel, show
 * and confirm callbacks go to onNewPressed, onOpenPressed and onTryPressed, launch presents it and
 * finish completes it.
 */
package app.guide

import app.locale.LocaleManager
import promo.PromoBase

abstract class ActionGuide(host: GuideController) : TimedGuide(host) {
	val buttons: PromoBase by lazy { createButtons(this.host, this) }

	/**
	 * Subclass init blocks run after this one and may replace both texts.
	 */
	init {
		buttons.title = LocaleManager.getString("New")
		buttons.okButtonText = LocaleManager.getString("Try")
	}

	private fun createButtons(host: GuideController, guide: ActionGuide): PromoBase {
		val result = host.window.nativeUi.getModel()
		result.setOnCancel(guide::onNewPressed)
		result.setOnShow(guide::onOpenPressed)
		result.setOnConfirm(guide::onTryPressed)
		return result
	}

	override fun onLaunch() {
		buttons.present()
	}


	override fun onFinish() {
		super.onFinish()
		buttons.onCompleted()
	}

	abstract fun onOpenPressed()

	protected abstract fun onTryPressed()

	protected abstract fun onNewPressed()
}
