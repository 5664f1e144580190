package app.guide

class SaleGuide(host: GuideController) : TimedGuide(host) {

    override fun onLaunch() {
        host.window.nativeUi.showSaleOffer()
        finish()
    }
}
