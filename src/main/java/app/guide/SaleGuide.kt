package app.guide

class SaleGuide(host: GuideController) : TimedGuide(host) {

    override fun onLaunch() {
        // The presenter shows the sale offer from onResume (MainWizardHost).
        host.window.nativeUi.onResume()
        finish()
    }
}
