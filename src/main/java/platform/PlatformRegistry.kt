package platform

import app.map.MapFactory
import app.platform.AppServices
import app.platform.PlatformLandscapeProvider
import app.platform.PresenterFactory
import yo.host.service.ServiceController

/**
 * Where the Host registers the platform's pieces at start. The sign-in factory, the file provider
 * authority and the map factory go to AppServices, where the screens read them.
 */
object PlatformRegistry {
    private var landscapeLabelProvider: PlatformLandscapeProvider? = null
    private var serviceController: ServiceController? = null

    @JvmStatic
    fun setActivityHandleFactory(factory: PresenterFactory) {
        AppServices.signInClient = factory
    }

    @JvmStatic
    fun setLandscapeLabelProvider(provider: PlatformLandscapeProvider) {
        landscapeLabelProvider = provider
    }

    @JvmStatic
    fun setFileProviderAuthority(authority: String) {
        AppServices.fileProviderAuthority = authority
    }

    @JvmStatic
    fun setPlatformServices(mapFactory: MapFactory) {
        AppServices.mapFactory = mapFactory
    }

    @JvmStatic
    fun setServiceController(controller: ServiceController) {
        serviceController = controller
    }
}
